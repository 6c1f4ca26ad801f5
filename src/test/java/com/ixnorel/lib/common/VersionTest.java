/*
 * Checks Version against fixed strings: toString and toStringSub output, 0 as the high part of an
 * unparsable string, isNewer seeing 1.3 but not 1.2.9 as newer than 1.2.3 while isNewerWithSub
 * sees 1.2.4, and checkVersion and compareVersions results.
 */
package com.ixnorel.lib.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parseAndCompare() {
		Version known = new Version("1.2.3");
		assertEquals("1.2.3", known.toStringSub());
		assertEquals("1.2", new Version("1.2").toString());
		assertEquals(0, new Version("x").getVersionHi());
		assertTrue(known.isNewer(new Version("1.3")));
		assertFalse(known.isNewer(new Version("1.2.9")));
		assertTrue(known.isNewerWithSub(new Version("1.2.4")));
		assertEquals(-1, known.checkVersion(0, 9));
		assertEquals(0, known.checkVersion(1, 2, 3));
		assertEquals(-10, Version.compareVersions(new Version("1.1"), known));
		assertEquals(100, Version.compareVersions(new Version("2.0"), known));
	}
}
