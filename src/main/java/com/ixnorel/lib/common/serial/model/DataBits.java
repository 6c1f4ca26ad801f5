/*
 * Character sizes that setParams accepts: seven or eight data bits.
 */
package com.ixnorel.lib.common.serial.model;

public enum DataBits {
	DATA_BITS_7, DATA_BITS_8
}
