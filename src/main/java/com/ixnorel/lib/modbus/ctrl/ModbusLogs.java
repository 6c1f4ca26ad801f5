package com.ixnorel.lib.modbus.ctrl;

import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the device's logs: the count of records written since the last erase, how many the device keeps, and the
 * records themselves in a ring of input registers.
 */
public class ModbusLogs {

	public interface IModbusLogs {
		void onLogsLost(int count);

		void onNewLogsFound(List<ModbusLogRecord> logs);
	}

	public static final int REG_COUNT = 0x0100;
	public static final int REG_CAPACITY = 0x0101;
	public static final int REG_RECORDS = 0x0110;
	public static final int RECORD_SIZE = 7;

	private final ModbusCtrl mCtrl;
	private final List<IModbusLogs> mListeners = new CopyOnWriteArrayList<>();
	private int mNextIdx = 0;

	ModbusLogs(ModbusCtrl ctrl) {
		mCtrl = ctrl;
	}

	void addListener(IModbusLogs listener) {
		mListeners.add(listener);
	}

	synchronized void reset() {
		mNextIdx = 0;
	}

	/** Reads the records written since the last call and hands them on, newest first. */
	synchronized void refresh() throws IOException, SerialPortException {
		int[] counts = mCtrl.readRegisters(4, REG_COUNT, 2);
		int count = counts[0], capacity = counts[1];
		int first = Math.max(mNextIdx, count - capacity);
		if (first > mNextIdx) {
			for (IModbusLogs listener : mListeners) {
				listener.onLogsLost(first - mNextIdx);
			}
		}
		List<ModbusLogRecord> records = new ArrayList<>();
		for (int idx = count - 1; idx >= first; idx--) {
			records.add(new ModbusLogRecord(idx,
					mCtrl.readRegisters(4, REG_RECORDS + (idx % capacity) * RECORD_SIZE, RECORD_SIZE)));
		}
		mNextIdx = count;
		if (!records.isEmpty()) {
			for (IModbusLogs listener : mListeners) {
				listener.onNewLogsFound(records);
			}
		}
	}
}
