/*
 * Turns a log record into a display name and two display values.
 */
package com.ixnorel.lib.modbus.model;

public interface ILogFormatter {

	String getName(ModbusLogRecord log);

	String getFormattedValue1(ModbusLogRecord log);

	String getFormattedValue2(ModbusLogRecord log);
}
