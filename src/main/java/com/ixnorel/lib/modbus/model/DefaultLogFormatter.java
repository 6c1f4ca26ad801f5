/*
 * Implements ILogFormatter over a ModbusTableLoader. Each of the three methods does its own table
 * lookup and falls back to "Unknown" or to the plain number.
 */
package com.ixnorel.lib.modbus.model;

/** Names a log record after the setting at its identifier's address, and shows its values as that field does. */
public class DefaultLogFormatter implements ILogFormatter {

	private final ModbusTableLoader mTableLoader;

	public DefaultLogFormatter(ModbusTableLoader tableLoader) {
		mTableLoader = tableLoader;
	}

	/**
	 * Scans the whole table on each call and returns the first holding register field whose
	 * address equals the record's identifier, or null.
	 */
	private ModbusField getField(ModbusLogRecord log) {
		for (ModbusField field : mTableLoader.getFields()) {
			if (field.getModbusType() == ModbusField.MODBUS_TYPE.HOLD_REG && field.getAddress() == log.getIdentifier()) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String getName(ModbusLogRecord log) {
		ModbusField field = getField(log);
		return field == null ? "Unknown" : field.getName();
	}

	@Override
	public String getFormattedValue1(ModbusLogRecord log) {
		ModbusField field = getField(log);
		// Without a matching field, the value shows as a plain decimal number.
		return field == null ? String.valueOf(log.getValue1()) : field.formatRawValue(log.getValue1());
	}

	@Override
	public String getFormattedValue2(ModbusLogRecord log) {
		ModbusField field = getField(log);
		return field == null ? String.valueOf(log.getValue2()) : field.formatRawValue(log.getValue2());
	}
}
