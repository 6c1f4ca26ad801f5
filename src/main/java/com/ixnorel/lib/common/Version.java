/*
 * Holds a dotted version number in three integer parts (hi, lo, sub) and compares it with other
 * versions or with raw parts. Values come from the constructors or from parse, which resets all
 * three parts to zero before filling them from a string. Every comparison checks hi, then lo, then
 * sub, and stops at the first part that differs. The two-argument forms ignore sub completely.
 */
package com.ixnorel.lib.common;

public class Version {
	int mVersionHi = 0;
	int mVersionLo = 0;
	int mVersionSub = 0;
	
	public Version() {
	}
	
	public Version(int versionHi, int versionLo) {
		mVersionHi = versionHi;
		mVersionLo = versionLo;
	}
	
	public Version(int versionHi, int versionLo, int versionSub) {
		mVersionHi = versionHi;
		mVersionLo = versionLo;
		mVersionSub = versionSub;
	}
	
	public Version(String versionString) {
		parse(versionString);
	}

	/**
	 * Returns true only when the argument is newer than this object. Sub is ignored, so 1.2.9 does
	 * not count as newer than 1.2.0.
	 */
	public boolean isNewer(Version version) {
		return isNewer(version.mVersionHi, version.mVersionLo);
	}
	
	public boolean isNewerWithSub(Version version) {
		return isNewer(version.mVersionHi, version.mVersionLo, version.mVersionSub);
	}

	public boolean isNewer(int versionHi, int versionLo) {
		if (versionHi > mVersionHi) {
			return true;
		}
		else if (versionHi < mVersionHi) {
			return false;
		}
		else {
			if (versionLo > mVersionLo) {
				return true;
			}
			else if (versionLo < mVersionLo) {
				return false;
			}
			else {
				return false;
			}
		}
	}
	
	public boolean isNewer(int versionHi, int versionLo, int versionSub) {
		if (versionHi > mVersionHi) {
			return true;
		}
		else if (versionHi < mVersionHi) {
			return false;
		}
		else {
			if (versionLo > mVersionLo) {
				return true;
			}
			else if (versionLo < mVersionLo) {
				return false;
			}
			else {
				if (versionSub > mVersionSub) {
					return true;
				}
				else if (versionSub < mVersionSub) {
					return false;
				}
				else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Returns 1 when the given parts are newer than this version, -1 when older and 0 when equal.
	 * For example, this 2.3 checked against (2, 5) gives 1.
	 */
	public int checkVersion(int versionHi, int versionLow) {
		if (versionHi > mVersionHi) {
			return 1;
		}
		else if (versionHi < mVersionHi) {
			return -1;
		}
		else {
			if (versionLow > mVersionLo) {
				return 1;
			}
			else if (versionLow < mVersionLo) {
				return -1;
			}
			else {
				return 0;
			}
		}
	}
	
	public int checkVersion(int versionHi, int versionLow, int versionSub) {
		if (versionHi > mVersionHi) {
			return 1;
		}
		else if (versionHi < mVersionHi) {
			return -1;
		}
		else {
			if (versionLow > mVersionLo) {
				return 1;
			}
			else if (versionLow < mVersionLo) {
				return -1;
			}
			else {
				if (versionSub > mVersionSub) {
					return 1;
				}
				else if (versionSub < mVersionSub) {
					return -1;
				}
				else {
					return 0;
				}
			}
		}
	}
	
	/**
	 * The sign tells whether ver1 is above or below ver2, and the size tells which part differed
	 * first: 100 for hi, 10 for lo, 1 for sub. For example, 1.4.0 against 1.2.9 gives 10.
	 */
	public static int compareVersions(Version ver1, Version ver2) {
		if (ver1.mVersionHi > ver2.mVersionHi) {
			return 100;
		}
		else if (ver1.mVersionHi < ver2.mVersionHi) {
			return -100;
		}
		else {
			if (ver1.mVersionLo > ver2.mVersionLo) {
				return 10;
			}
			else if (ver1.mVersionLo < ver2.mVersionLo) {
				return -10;
			}
			else {
				if (ver1.mVersionSub > ver2.mVersionSub) {
					return 1;
				}
				else if (ver1.mVersionSub < ver2.mVersionSub) {
					return -1;
				}
				else {
					return 0;
				}
			}
		}
	}
	
	public int getVersionHi() {
		return mVersionHi;
	}
	
	public int getVersionLo() {
		return mVersionLo;
	}
	
	public int getVersionSub() {
		return mVersionSub;
	}

	public boolean isSame(int versionHi, int versionLo) {
		if(versionHi == mVersionHi) {
			if(versionLo == mVersionLo) {
				return true;
			}
		}
		return false;
	}
	
	public String toStringSub() {
		return ""+mVersionHi+"."+mVersionLo+"."+mVersionSub;
	}

	/**
	 * Prints only hi and lo; toStringSub includes sub.
	 */
	public String toString() {
		return ""+mVersionHi+"."+mVersionLo;
	}

	public void parse(String versionString) {
		mVersionHi = 0;
		mVersionLo = 0;
		mVersionSub = 0;
		// The dot is escaped because split takes a regular expression. Any parts after the third
		// are ignored.
		String[] splits = versionString.split("\\.");
		// "3.1" sets hi and lo, then throws at splits[2], which is caught, so sub stays 0. A
		// non-numeric part stops parsing there, and it and every later part stay 0.
		try {
			mVersionHi = Integer.parseInt(splits[0]);
			mVersionLo = Integer.parseInt(splits[1]);
			mVersionSub = Integer.parseInt(splits[2]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
