package com.ixnorel.sbp200l.tool.model;

import java.util.Arrays;
import java.util.prefs.Preferences;

/** The tool's settings: developer mode (from the command line) and the preferences. */
public class CfgSw {

	public static final String OPTION_DEVELOPER = "--developer";
	private static final String PREF_CHECK_FOR_UPDATE = "check_for_update";
	private static boolean sIsDevelopperMode = false;

	/** Reads the command line: {@value #OPTION_DEVELOPER} turns developer mode on. */
	public static void parseArgs(String[] args) {
		sIsDevelopperMode = args != null && Arrays.asList(args).contains(OPTION_DEVELOPER);
	}

	public static boolean isDevelopperMode() {
		return sIsDevelopperMode;
	}

	public static Preferences getPreferences() {
		return Preferences.userNodeForPackage(CfgSw.class);
	}

	public static boolean isCheckForUpdate() {
		return getPreferences().getBoolean(PREF_CHECK_FOR_UPDATE, true);
	}

	public static void setIsCheckForUpdate(boolean state) {
		getPreferences().putBoolean(PREF_CHECK_FOR_UPDATE, state);
	}
}
