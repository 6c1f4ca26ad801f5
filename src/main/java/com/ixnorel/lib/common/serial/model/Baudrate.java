/*
 * Baud rates that setParams accepts for a serial line.
 */
package com.ixnorel.lib.common.serial.model;

public enum Baudrate {
	B9600, B19200, B38400, B57600, B115200
}
