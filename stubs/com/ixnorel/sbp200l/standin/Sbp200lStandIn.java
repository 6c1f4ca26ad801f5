package com.ixnorel.sbp200l.standin;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusLogs;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the SBP200L device (not here), playing it over TCP on this machine: Modbus RTU frames (unit id 1)
 * answered from registers in memory, built from the device's field table. A frame ends at 20 ms of silence; one with
 * a wrong CRC or unit id gets no answer, as on the serial line.
 */
public class Sbp200lStandIn {

	private static final int ERASE_LOGS = 0x0030, DEFAULTS = 0x0031, ERASE_COUNTERS = 0x0033;
	private static final int LOG_CAPACITY = 16;

	private final Map<Integer, Integer> mInRegs = new HashMap<>(), mHoldRegs = new HashMap<>();
	private final Map<Integer, Integer> mDefaults = new HashMap<>();
	private final Map<MODBUS_TYPE, Map<Integer, Integer>> mTables = Map.of(MODBUS_TYPE.COIL, new HashMap<>(),
			MODBUS_TYPE.DISC_IN, new HashMap<>(), MODBUS_TYPE.IN_REG, mInRegs, MODBUS_TYPE.HOLD_REG, mHoldRegs);
	private final Map<Integer, String> mIdentification = Map.of(0x00, "Ixnorel", 0x01, Device.SBP200L.getNames()[0],
			0x02, Device.SBP200L.getMainFw().getFw().toString(), 0x80, "3", 0x81, "SBP2-000123");
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
	private final ServerSocket mServer;
	private int mCounter = -1, mLogCount;

	public Sbp200lStandIn(int port) throws IOException {
		for (ModbusField field : Device.SBP200L.getTableLoader().getFields()) {
			if (field.getFieldType() != FIELD_TYPE.FIELD) {
				continue;
			}
			// starting values: now, 12 V, the counter at 0, the middle of the range
			int[] values = field.getUserType() == USER_TYPE.IEC_TIME ? ModbusDateAndTime.toRegisters(new Date())
					: new int[field.getUserType() == USER_TYPE.TCD ? 2 : 1];
			if (field.getModbusType() == MODBUS_TYPE.IN_REG) {
				values[0] = "mV".equals(field.getUnit()) ? 12000 : 0;
				mCounter = "s".equals(field.getUnit()) ? field.getAddress() : mCounter;
			} else if (values.length == 1) {
				values[0] = (int) (field.getMinUserValue() + field.getMaxUserValue()) / 2;
			}
			for (int i = 0; i < values.length; i++) {
				mTables.get(field.getModbusType()).put(field.getAddress() + i, values[i]);
			}
		}
		mDefaults.putAll(mHoldRegs);
		for (int address : new int[] { ERASE_LOGS, DEFAULTS, ERASE_COUNTERS }) {
			mHoldRegs.put(address, 0);
		}
		eraseLogs();
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
		daemon(this::count);
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void close() {
		try {
			mServer.close();
			for (Socket socket : mClients) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "SBP200L stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void count() {
		while (!mServer.isClosed()) {
			QuietWrapper.sleep(1000);
			synchronized (this) {
				mInRegs.computeIfPresent(mCounter, (a, value) -> (value + 1) & 0xFFFF);
			}
		}
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				Socket socket = mServer.accept();
				mClients.add(socket);
				daemon(() -> serve(socket));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (socket; InputStream in = socket.getInputStream()) {
			byte[] frame = new byte[300];
			for (int len; (len = in.read(frame)) > 0;) {
				socket.setSoTimeout(20);
				try {
					for (int n; len < frame.length && (n = in.read(frame, len, frame.length - len)) > 0;) {
						len += n;
					}
				} catch (SocketTimeoutException e) {
					// silence: end of the frame
				}
				socket.setSoTimeout(0);
				if (len >= 4 && frame[0] == 1 && ModbusCtrl.crc(frame, len - 2) == u16(frame, len - 2, true)) {
					byte[] answer = answer(frame, len - 2);
					int crc = ModbusCtrl.crc(answer, answer.length);
					answer = Arrays.copyOf(answer, answer.length + 2);
					answer[answer.length - 2] = (byte) crc;
					answer[answer.length - 1] = (byte) (crc >> 8);
					socket.getOutputStream().write(answer);
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			mClients.remove(socket);
		}
	}

	private static int u16(byte[] bytes, int offset, boolean lowFirst) {
		int first = bytes[offset] & 0xFF, second = bytes[offset + 1] & 0xFF;
		return lowFirst ? second << 8 | first : first << 8 | second;
	}

	private static byte[] exception(int function, int code) {
		return new byte[] { 1, (byte) (function | 0x80), (byte) code };
	}

	/** The answer, without its CRC, to a request of len bytes (without its CRC). */
	private synchronized byte[] answer(byte[] frame, int len) {
		int function = frame[1] & 0xFF, address = u16(frame, 2, false), count = u16(frame, 4, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 1, (byte) function });
		if (function == 0x2B && frame[2] == 0x0E) {
			String value = mIdentification.get(frame[4] & 0xFF);
			if (len != 5 || frame[3] != 4 || value == null) {
				return exception(function, value == null ? 2 : 3);
			}
			out.writeBytes(new byte[] { 0x0E, 4, (byte) 0x83, 0, 0, 1, frame[4], (byte) value.length() });
			out.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
			return out.toByteArray();
		}
		if (function < 1 || function > 6 && function != 15 && function != 16) {
			return exception(function, 1);
		}
		boolean bits = function == 1 || function == 2 || function == 5 || function == 15;
		int quantity = function == 5 || function == 6 ? 1 : count, bytes = bits ? (quantity + 7) / 8 : quantity * 2;
		if (len != (function < 15 ? 6 : 7 + bytes) || quantity < 1 || quantity > (bits ? 2000 : 125)
				|| function == 5 && count != 0 && count != 0xFF00 || function >= 15 && (frame[6] & 0xFF) != bytes) {
			return exception(function, 3);
		}
		Map<Integer, Integer> table = mTables.get(bits ? (function == 2 ? MODBUS_TYPE.DISC_IN : MODBUS_TYPE.COIL)
				: function == 4 ? MODBUS_TYPE.IN_REG : MODBUS_TYPE.HOLD_REG);
		for (int i = 0; i < quantity; i++) {
			if (!table.containsKey(address + i)) {
				return exception(function, 2);
			}
		}
		if (function <= 4) {
			out.write(bytes);
			for (int i = 0, b = 0; i < quantity; i++) {
				int value = table.get(address + i);
				if (!bits) {
					out.writeBytes(new byte[] { (byte) (value >> 8), (byte) value });
				} else if (i % 8 == 7 || i == quantity - 1) {
					out.write(b | value << (i % 8));
					b = 0;
				} else {
					b |= value << (i % 8);
				}
			}
			return out.toByteArray();
		}
		for (int i = 0; i < quantity; i++) {
			int value = function == 5 ? count >> 15 : function == 6 ? count
					: function == 15 ? frame[7 + i / 8] >> (i % 8) & 1 : u16(frame, 7 + 2 * i, false);
			if (bits) {
				table.put(address + i, value);
			} else {
				writeRegister(address + i, value, i == 0);
			}
		}
		out.write(frame, 2, 4);
		return out.toByteArray();
	}

	/** Stores a setting (logging the write at its start address) or runs a command. */
	private void writeRegister(int address, int value, boolean isStart) {
		if (mDefaults.containsKey(address)) {
			if (isStart) {
				int[] date = ModbusDateAndTime.toRegisters(new Date());
				int[] record = { address, mHoldRegs.get(address), value, date[0], date[1], date[2], date[3] };
				for (int i = 0; i < record.length; i++) {
					mInRegs.put(ModbusLogs.REG_RECORDS + mLogCount % LOG_CAPACITY * ModbusLogs.RECORD_SIZE + i, record[i]);
				}
				mInRegs.put(ModbusLogs.REG_COUNT, ++mLogCount & 0xFFFF);
			}
			mHoldRegs.put(address, value);
		} else if (address == ERASE_LOGS && value == 0x43BC) {
			eraseLogs();
		} else if (address == DEFAULTS && value == 0x7823) {
			mHoldRegs.putAll(mDefaults);
		} else if (address == ERASE_COUNTERS && value == 0xD19C) {
			mInRegs.computeIfPresent(mCounter, (a, v) -> 0);
		}
	}

	private void eraseLogs() {
		mLogCount = 0;
		mInRegs.put(ModbusLogs.REG_COUNT, 0);
		mInRegs.put(ModbusLogs.REG_CAPACITY, LOG_CAPACITY);
		for (int i = 0; i < LOG_CAPACITY * ModbusLogs.RECORD_SIZE; i++) {
			mInRegs.put(ModbusLogs.REG_RECORDS + i, 0);
		}
	}

	public static void main(String[] args) {
		try {
			Sbp200lStandIn standIn = new Sbp200lStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5020);
			System.out.println("SBP200L stand-in listening on 127.0.0.1:" + standIn.getPort());
			Thread.currentThread().join();
		} catch (IOException | InterruptedException e) {
			System.err.println("SBP200L stand-in: " + e.getMessage());
		}
	}
}
