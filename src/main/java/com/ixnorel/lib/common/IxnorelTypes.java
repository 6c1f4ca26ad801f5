/*
 * Lists the devices the tools support, each with its model names, the firmware version the tools
 * know and the resource of its field table.
 */
package com.ixnorel.lib.common;

import com.ixnorel.lib.modbus.model.ModbusTableLoader;

public class IxnorelTypes {

	/** A firmware that the tools know. */
	public static class Firmware {
		private final Version mFw;

		public Firmware(Version fw) {
			mFw = fw;
		}

		public Version getFw() {
			return mFw;
		}
	}

	public enum Device {
		SBP200L(new String[] { "SBP200L" }, new Firmware(new Version(1, 2)), "/com/ixnorel/lib/common/sbp200l_table.tsv");

		private final String[] mNames;
		private final Firmware mMainFw;
		private final String mTableResource;
		private ModbusTableLoader mTableLoader;

		Device(String[] names, Firmware mainFw, String tableResource) {
			mNames = names;
			mMainFw = mainFw;
			mTableResource = tableResource;
		}

		public String[] getNames() {
			return mNames;
		}

		public Firmware getMainFw() {
			return mMainFw;
		}

		/**
		 * Synchronized lazy load: the first call parses the table resource, and every later call
		 * returns that same loader.
		 */
		public synchronized ModbusTableLoader getTableLoader() {
			if (mTableLoader == null) {
				mTableLoader = new ModbusTableLoader(mTableResource);
			}
			return mTableLoader;
		}
	}
}
