/*
 * Stop bit counts that setParams accepts: one or two.
 */
package com.ixnorel.lib.common.serial.model;

public enum StopBits {
	STOP_BITS_1, STOP_BITS_2
}
