package com.ixnorel.lib.modbus.model;

/** One record of the device's logs: identifier, value1, value2, then the 4 date and time registers. */
public class ModbusLogRecord {

	private final int mIdx;
	private final int[] mRegisters;

	/**
	 * The array is kept without copying; the getters read indices 0 to 2, and the date is read
	 * from index 3 on.
	 */
	public ModbusLogRecord(int idx, int[] registers) {
		mIdx = idx;
		mRegisters = registers;
	}

	public int getIdx() {
		return mIdx;
	}

	public int getIdentifier() {
		return mRegisters[0];
	}

	public int getValue1() {
		return mRegisters[1];
	}

	public int getValue2() {
		return mRegisters[2];
	}

	public String getDateAndTime() {
		return ModbusDateAndTime.DATE_FORMATTER.format(ModbusDateAndTime.toDate(mRegisters, 3));
	}
}
