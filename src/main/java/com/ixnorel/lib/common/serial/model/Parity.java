/*
 * Parity modes that setParams accepts: none, even or odd.
 */
package com.ixnorel.lib.common.serial.model;

public enum Parity {
	NONE, EVEN, ODD
}
