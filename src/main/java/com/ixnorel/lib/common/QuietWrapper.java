/*
 * Sleeps without a checked exception and restores the interrupt flag.
 */
package com.ixnorel.lib.common;

public class QuietWrapper {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
