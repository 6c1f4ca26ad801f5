/*
 * Serial port failure whose message reads "port (method): message", naming both.
 */
package com.ixnorel.lib.common.serial.model;

public class SerialPortException extends Exception {

	private static final long serialVersionUID = 4171522734530946917L;

	public SerialPortException(String portName, String method, String message) {
		super(portName + " (" + method + "): " + message);
	}
}
