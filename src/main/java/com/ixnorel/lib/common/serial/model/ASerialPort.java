/*
 * Abstract serial port that ModbusCtrl drives: it opens a port by name, sets the line parameters,
 * reads with a timeout, writes, purges and closes, and reports each failure as a
 * SerialPortException.
 */
package com.ixnorel.lib.common.serial.model;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class ASerialPort {

	public abstract boolean isOpen();

	public abstract void purgeRxBuffer();

	public abstract void open(String portName) throws SerialPortException;

	public abstract void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws SerialPortException;

	public abstract void close() throws SerialPortException;

	public abstract byte readByte(int timeout) throws SerialPortException;

	/**
	 * ModbusCtrl reads each answer in pieces of exact lengths and indexes into them, so it relies
	 * on getting all len bytes.
	 */
	public abstract byte[] readBytes(int len, int timeout) throws SerialPortException;

	public abstract void writeBytes(byte[] bytes) throws SerialPortException;

	public abstract String getPortName();

	public abstract List<String> getPortNames();

	public abstract void resetPort(String portName);

	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();
}
