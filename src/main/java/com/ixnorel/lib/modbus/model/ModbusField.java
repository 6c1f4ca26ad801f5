/*
 * Holds one entry of a device's field table: what it is (group, subgroup or field), where it sits
 * in Modbus, how its value is shown to users, and the last raw values read. ModbusCtrl fills the
 * raw values through setRawValues, which notifies listeners. getUserValue, getUserValueAsString
 * and formatRawValue turn raw values into a Date, a Double or text, and toRawValues turns a user
 * value back into registers for writing.
 */
package com.ixnorel.lib.modbus.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusField {

	public enum FIELD_TYPE {
		GROUP, SUBGROUP, FIELD, UNDEFINED
	}

	public enum MODBUS_TYPE {
		COIL, DISC_IN, IN_REG, HOLD_REG, UNDEFINED
	}

	public enum USER_TYPE {
		U16, TCS, TCD, IEC_TIME, STRING_MAP, BITFIELD
	}

	public enum ATTRIBUTE {
		REFRESH_ON_WRITE, REFRESH_AUTO, IS_SETTINGS, IS_SHOW_LOAD_DEFAULT, SET_ONLY
	}

	public interface IModbusField {
		void onDataUpdated(ModbusField field);
	}

	/**
	 * Prints at most three decimals with no trailing zeros, so an integer raw value such as 300
	 * prints as "300".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("#.###");

	private final FIELD_TYPE mFieldType;
	private final String mName;
	private final int mAddress;
	private final MODBUS_TYPE mModbusType;
	private final USER_TYPE mUserType;
	private final List<String> mMapStrings;
	private final double mMinUserValue, mMaxUserValue, mStepSize;
	private final String mUnit;
	private final List<ATTRIBUTE> mAttributes;
	private final List<IModbusField> mListeners = new CopyOnWriteArrayList<>();
	/**
	 * Empty until the first read, so isDataValid is false and the user value is null or "".
	 */
	private int[] mRawValues = new int[0];

	public ModbusField(FIELD_TYPE fieldType, String name, int address, MODBUS_TYPE modbusType, USER_TYPE userType,
			List<String> mapStrings, double minUserValue, double maxUserValue, double stepSize, String unit,
			List<ATTRIBUTE> attributes) {
		mFieldType = fieldType;
		mName = name;
		mAddress = address;
		mModbusType = modbusType;
		mUserType = userType;
		// Null lists and a null unit become empty ones, so these getters never return null.
		mMapStrings = mapStrings == null ? new ArrayList<>() : mapStrings;
		mMinUserValue = minUserValue;
		mMaxUserValue = maxUserValue;
		mStepSize = stepSize;
		mUnit = unit == null ? "" : unit;
		mAttributes = attributes == null ? new ArrayList<>() : attributes;
	}

	public void addListener(IModbusField listener) {
		// Adding the same listener twice has no effect.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public FIELD_TYPE getFieldType() {
		return mFieldType;
	}

	public String getName() {
		return mName;
	}

	public int getAddress() {
		return mAddress;
	}

	public MODBUS_TYPE getModbusType() {
		return mModbusType;
	}

	public USER_TYPE getUserType() {
		return mUserType;
	}

	public List<String> getMapStrings() {
		return mMapStrings;
	}

	public double getMinUserValue() {
		return mMinUserValue;
	}

	public double getMaxUserValue() {
		return mMaxUserValue;
	}

	public double getStepSize() {
		return mStepSize;
	}

	public String getUnit() {
		return mUnit;
	}

	public List<ATTRIBUTE> getAttributes() {
		return mAttributes;
	}

	/** Number of registers (or coils) read for this field. */
	public int getRegisterCount() {
		// An IEC_TIME value spans 4 registers; every other user type is one register or one bit.
		return mUserType == USER_TYPE.IEC_TIME ? 4 : 1;
	}

	public boolean isDataValid() {
		// A stored array of any other length also counts as invalid.
		return mRawValues.length == getRegisterCount();
	}

	/** Stores the raw values read from the device and tells the listeners. */
	public void setRawValues(int[] rawValues) {
		mRawValues = rawValues;
		for (IModbusField listener : mListeners) {
			listener.onDataUpdated(this);
		}
	}

	/** A Date for IEC_TIME, else a Double; null before the first read. */
	public Object getUserValue() {
		if (!isDataValid()) {
			return null;
		}
		if (mUserType == USER_TYPE.IEC_TIME) {
			return ModbusDateAndTime.toDate(mRawValues, 0);
		}
		// Other values come back as a Double of the raw register, with no scaling by step size.
		return Double.valueOf(mRawValues[0]);
	}

	public String getUserValueAsString() {
		if (!isDataValid()) {
			return "";
		}
		if (mUserType == USER_TYPE.IEC_TIME) {
			return ModbusDateAndTime.DATE_FORMATTER.format((Date) getUserValue());
		}
		return formatRawValue(mRawValues[0]);
	}

	/** A raw register value as this field shows it. */
	public String formatRawValue(int raw) {
		// A raw value past the end of the map list falls through to the numeric format.
		if (mUserType == USER_TYPE.STRING_MAP && raw < mMapStrings.size()) {
			return mMapStrings.get(raw);
		}
		if (mUserType == USER_TYPE.BITFIELD) {
			// For example, 255 shows as "0xFF".
			return "0x" + Integer.toHexString(raw).toUpperCase();
		}
		// For example, 300 with unit "V" gives "300 V", and with no unit just "300".
		return FORMAT.format(raw) + (mUnit.isEmpty() ? "" : " " + mUnit);
	}

	/** The raw register values of a user value: a Date, a map string or a number. */
	public int[] toRawValues(Object userValue) {
		if (userValue instanceof Date) {
			return ModbusDateAndTime.toRegisters((Date) userValue);
		}
		if (userValue instanceof String) {
			// The index of the string in the map list, or -1 for a string not in it.
			return new int[] { mMapStrings.indexOf(userValue) };
		}
		// Numbers are truncated to int and masked to 16 bits, so -1 becomes 65535 and 70000
		// becomes 4464; any other type throws ClassCastException.
		return new int[] { ((Number) userValue).intValue() & 0xFFFF };
	}

	@Override
	public String toString() {
		return mName + " (" + mModbusType + " 0x" + Integer.toHexString(mAddress) + ")";
	}
}
