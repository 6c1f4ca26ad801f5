/*
 * Drives ModbusCtrl over SerialPortOverTcp against a fresh Sbp200lStandIn per test, recording each
 * onPortOpen result, lost-log count and log record from the listeners. Fields come from one static
 * table, so values cached in them carry over between tests.
 */
package com.ixnorel.lib.modbus.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.sbp200l.standin.Sbp200lStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModbusCtrlTest {

	private static final ModbusTableLoader TABLE = Device.SBP200L.getTableLoader();
	private final ModbusCtrl mCtrl = new ModbusCtrl();
	private final List<Boolean> mOpens = new ArrayList<>();
	private final List<Integer> mLost = new ArrayList<>();
	private final List<ModbusLogRecord> mRecords = new ArrayList<>();
	private Sbp200lStandIn mStandIn;

	@Before
	public void setUp() throws IOException {
		mStandIn = new Sbp200lStandIn(0);
		mCtrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean result) {
				mOpens.add(result);
			}

			public void onPortClose() {
			}

			public void onRxPkt() {
			}

			public void onTxPkt() {
			}
		});
		mCtrl.addLogsListener(new ModbusLogs.IModbusLogs() {
			public void onLogsLost(int count) {
				mLost.add(count);
			}

			public void onNewLogsFound(List<ModbusLogRecord> logs) {
				mRecords.addAll(logs);
			}
		});
		assertTrue(mCtrl.open(new SerialPortOverTcp(), "tcp://127.0.0.1:" + mStandIn.getPort() + " [stand-in]"));
	}

	@After
	public void tearDown() {
		mCtrl.close();
		mStandIn.close();
	}

	private static ModbusField field(String name) {
		return TABLE.getFields().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	/**
	 * A U16 holding-register field over 0 to 65535 at any address, for raw command values.
	 */
	private static ModbusField holdReg(int address) {
		return new ModbusField(FIELD_TYPE.FIELD, "Command", address, MODBUS_TYPE.HOLD_REG, USER_TYPE.U16, null, 0,
				65535, 1, null, null);
	}

	private Object writeAndRead(ModbusField field, Object value) throws Exception {
		mCtrl.writeField(field, value);
		// The empty array clears the value writeField left in the field, so the result must come
		// from the device's answer.
		field.setRawValues(new int[0]);
		mCtrl.readField(field);
		return field.getUserValue();
	}

	@Test
	public void writesAndReadsBackEachUserType() throws Exception {
		assertEquals(70.0, writeAndRead(field("Backlight level"), 70.0));
		// A mapped field is written as its string; the value read back is the number 2.0, which
		// getUserValueAsString maps back to Manual.
		assertEquals(2.0, writeAndRead(field("Operating mode"), "Manual"));
		assertEquals("Manual", field("Operating mode").getUserValueAsString());
		assertEquals(5.0, writeAndRead(field("Alarms enabled"), 5.0));
		Calendar cal = Calendar.getInstance();
		// Calendar.set keeps the current milliseconds, so the dates are compared in whole seconds.
		cal.set(2024, Calendar.FEBRUARY, 29, 13, 45, 30);
		Date date = (Date) writeAndRead(field("Date and time"), cal.getTime());
		assertEquals(cal.getTimeInMillis() / 1000, date.getTime() / 1000);

		ModbusField relay = field("Relay");
		assertEquals(1.0, writeAndRead(relay, 1.0));
		assertEquals(0.0, writeAndRead(relay, 0.0));
		ModbusField startStop = field("Start and stop");
		for (boolean start : new boolean[] { true, false }) {
			// The second coil is always written opposite the first, and the field must read 1.0
			// only when the first is set.
			mCtrl.writeCoils(startStop.getAddress(), 2, new boolean[] { start, !start });
			mCtrl.readField(startStop);
			assertEquals(start ? 1.0 : 0.0, startStop.getUserValue());
		}
	}

	@Test
	public void readsMeasurementsAndIdentification() throws Exception {
		for (String name : new String[] { "Supply voltage", "Door contact" }) {
			ModbusField field = field(name);
			field.setRawValues(new int[0]);
			mCtrl.readFields(Arrays.asList(field));
			double value = (Double) field.getUserValue();
			assertTrue(name, value >= field.getMinUserValue() && value <= field.getMaxUserValue());
		}
		assertEquals(Device.SBP200L.getMainFw().getFw().toString(), mCtrl.readIdentification(2));
		assertEquals(Device.SBP200L.getNames()[0], mCtrl.readIdentification(1));
		assertTrue(mCtrl.readIdentification(128).matches("\\d+"));
		assertFalse(mCtrl.getDeviceSerial().isEmpty());
	}

	@Test(timeout = 10000)
	public void reloadsDefaultSettingsAndErasesCounters() throws Exception {
		ModbusField backlight = field("Backlight level");
		mCtrl.readField(backlight);
		Object defaultValue = backlight.getUserValue();
		// Writing 95 or 100, whichever is not the default, makes the restore visible; the
		// assertion expects the write to 0x0031 to bring the default back.
		writeAndRead(backlight, defaultValue.equals(100.0) ? 95.0 : 100.0);
		mCtrl.writeField(holdReg(0x0031), 0x7823);
		backlight.setRawValues(new int[0]);
		mCtrl.readField(backlight);
		assertEquals(defaultValue, backlight.getUserValue());

		ModbusField counter = field("Operating time");
		double before;
		// Polls every 200 ms until the counter reaches 2, so a drop can be seen; the test timeout
		// bounds the wait.
		do {
			Thread.sleep(200);
			mCtrl.readField(counter);
			before = (Double) counter.getUserValue();
		} while (before < 2);
		mCtrl.writeField(holdReg(0x0033), 0xD19C);
		mCtrl.readField(counter);
		assertTrue((Double) counter.getUserValue() < before);
	}

	@Test
	public void failuresThrow() throws Exception {
		IOException e = assertThrows(IOException.class, () -> mCtrl.readField(holdReg(0x0050)));
		// Code 2 is the Modbus exception code for an illegal data address.
		assertTrue(e.getMessage(), e.getMessage().contains("code 2"));
		mCtrl.close();
		assertThrows(IOException.class, () -> mCtrl.readField(field("Backlight level")));

		int refused;
		// Closing a socket bound to port 0 leaves a port with no listener, so the open below is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			refused = socket.getLocalPort();
		}
		assertFalse(mCtrl.open(new SerialPortOverTcp(), "tcp://127.0.0.1:" + refused + " [refused]"));
		assertEquals(Arrays.asList(true, false), mOpens);
	}

	@Test
	public void logsComeNewestFirstAndNamed() throws Exception {
		DefaultLogFormatter formatter = new DefaultLogFormatter(TABLE);
		ModbusField mode = field("Operating mode");
		mCtrl.readField(mode);
		String oldMode = mode.getUserValueAsString();
		mCtrl.writeField(field("Backlight level"), 60.0);
		mCtrl.writeField(mode, "Manual");
		// resetLogs makes refresh start at index 0, so both writes on this fresh device come back.
		mCtrl.resetLogs();
		mCtrl.refreshLogs();
		assertEquals(2, mRecords.size());
		// Newest first: the mode change, with value1 the old mode and value2 the new one, as text
		// from DefaultLogFormatter.
		ModbusLogRecord newest = mRecords.get(0);
		assertEquals("Operating mode", formatter.getName(newest));
		assertEquals(oldMode, formatter.getFormattedValue1(newest));
		assertEquals("Manual", formatter.getFormattedValue2(newest));
		assertEquals("Backlight level", formatter.getName(mRecords.get(1)));
		assertEquals("60 %", formatter.getFormattedValue2(mRecords.get(1)));
		// The next index is now the device's count, so a refresh without writes adds nothing,
		// while after a reset both records come again.
		mCtrl.refreshLogs();
		assertEquals(2, mRecords.size());
		mCtrl.resetLogs();
		mCtrl.refreshLogs();
		assertEquals(4, mRecords.size());
		assertTrue(mLost.isEmpty());
	}

	@Test
	public void logsLostThenErased() throws Exception {
		mCtrl.resetLogs();
		// The refresh after three writes sets the next index to 3; twenty more writes bring the
		// count to 23.
		for (int i = 0; i < 23; i++) {
			if (i == 3) {
				mCtrl.refreshLogs();
				mRecords.clear();
			}
			mCtrl.writeField(field("Backlight level"), i * 4.0);
		}
		mCtrl.refreshLogs();
		// These numbers fit a capacity of 16: refresh starts at max(3, 23 - 16) = 7, reports 7 - 3
		// = 4 lost and hands over indexes 22 down to 7, so values 22 * 4 = 88 first and 7 * 4 = 28
		// last.
		assertEquals(Arrays.asList(4), mLost);
		assertEquals(16, mRecords.size());
		assertEquals(88, mRecords.get(0).getValue2());
		assertEquals(28, mRecords.get(15).getValue2());

		// The Alarms enabled write adds a record, so an empty result after the reset means the
		// count read back was 0 after the write to 0x0030.
		mCtrl.writeField(field("Alarms enabled"), 3.0);
		mCtrl.writeField(holdReg(0x0030), 0x43BC);
		mRecords.clear();
		mCtrl.resetLogs();
		mCtrl.refreshLogs();
		assertTrue(mRecords.isEmpty());
		// With a count of 0, max(0, 0 - 16) is 0, so no second loss is reported.
		assertEquals(1, mLost.size());
	}
}
