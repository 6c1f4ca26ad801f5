/*
 * Converts between java.util.Date and the four-register IEC layout, using the default time zone of
 * Calendar.getInstance.
 */
package com.ixnorel.lib.modbus.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * IEC date and time in 4 registers: milliseconds within the minute, hour << 8 | minute, month << 8 | day, year - 2000.
 */
public class ModbusDateAndTime {

	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static Date toDate(int[] registers, int offset) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the whole part below the minute comes from
		// register 0 through add; for example, 12345 gives 12.345 s.
		cal.clear();
		// The register's month is 1-based and Calendar's is 0-based, hence the - 1.
		cal.set(2000 + registers[offset + 3], (registers[offset + 2] >> 8) - 1, registers[offset + 2] & 0xFF,
				registers[offset + 1] >> 8, registers[offset + 1] & 0xFF);
		cal.add(Calendar.MILLISECOND, registers[offset]);
		return cal.getTime();
	}

	public static int[] toRegisters(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Seconds and milliseconds fold into register 0, for example 12 s 345 ms gives 12345.
		return new int[] { cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND),
				cal.get(Calendar.HOUR_OF_DAY) << 8 | cal.get(Calendar.MINUTE),
				(cal.get(Calendar.MONTH) + 1) << 8 | cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR) - 2000 };
	}
}
