/*
 * Acts as a Modbus RTU master on one serial port at a time. readField, writeField, writeCoils and
 * readIdentification build a protocol data unit, and transact wraps it with unit id 1 and a CRC,
 * sends it, reads back an answer whose length it works out from the function code, then checks the
 * CRC and the exception bit. Listeners hear of opens, closes and each frame sent and received. An
 * optional daemon thread closes a port that has stopped being open. Log reading goes through a
 * ModbusLogs that calls back into readRegisters.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Modbus RTU master over an {@link ASerialPort}. Every call is synchronous and throws when no port is open.
 */
public class ModbusCtrl {

	/**
	 * Callbacks run on the thread that opened, closed or transacted, which may be a worker thread
	 * rather than a UI thread.
	 */
	public interface IModbusCtrl {
		void onPortOpen(boolean result);

		void onPortClose();

		void onRxPkt();

		void onTxPkt();
	}

	private final static Logger LOGGER = Logger.getLogger("global");
	private static final int UNIT_ID = 1;
	/**
	 * Each readBytes piece of an answer gets this timeout on its own, so a whole answer can take
	 * several times as long.
	 */
	private static final int TIMEOUT_MS = 1000;
	/**
	 * Copy-on-write, so listeners can be added while another thread iterates the list to notify
	 * them.
	 */
	private final List<IModbusCtrl> mListeners = new CopyOnWriteArrayList<>();
	private final ModbusLogs mLogs = new ModbusLogs(this);
	/**
	 * Volatile so getPortName and the check thread see the current port without the lock; every
	 * write to it happens under the object lock.
	 */
	private volatile ASerialPort mPort;
	/**
	 * Read by the check thread on each loop; turning it off pauses the checks but leaves the
	 * thread running.
	 */
	private volatile boolean mCheckPort;
	private Thread mThreadCheckPort;

	public void addListener(IModbusCtrl listener) {
		mListeners.add(listener);
	}

	public void addLogsListener(ModbusLogs.IModbusLogs listener) {
		mLogs.addListener(listener);
	}

	/** The name of the open port, null when none is open. */
	public String getPortName() {
		ASerialPort port = mPort;
		return port == null ? null : port.getPortName();
	}

	/** Opens the port by its name and tells the listeners the result. */
	public synchronized boolean open(ASerialPort port, String portName) {
		// Closes any previous port first; listeners get onPortClose only if a port was actually
		// open, then onPortOpen below.
		close(false);
		try {
			port.open(portName);
			// Set only after a successful open, so on failure mPort stays null (the old port is
			// already closed) and listeners get false.
			mPort = port;
		} catch (SerialPortException e) {
			LOGGER.info("Unable to open " + portName + ": " + e.getMessage());
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onPortOpen(mPort != null);
		}
		return mPort != null;
	}

	public synchronized void close() {
		close(true);
	}

	/** Closes the open port and tells the listeners; with none open, tells them only if notifyIfNone. */
	private void close(boolean notifyIfNone) {
		// The port is dropped and listeners are told even when mPort.close throws.
		if (mPort != null) {
			try {
				mPort.close();
			} catch (SerialPortException e) {
				LOGGER.info(e.getMessage());
			}
			mPort = null;
		} else if (!notifyIfNone) {
			return;
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onPortClose();
		}
	}

	/** While on, a port that is no longer open is closed and the listeners told. */
	public synchronized void setCheckPort(boolean checkPort) {
		mCheckPort = checkPort;
		// Only one thread is ever started; later calls only flip mCheckPort.
		if (checkPort && mThreadCheckPort == null) {
			mThreadCheckPort = new Thread(() -> {
				while (true) {
					ASerialPort port = mPort;
					// Takes mPort once into a local, then re-checks it under the lock, so a port
					// opened in the meantime is not closed by mistake.
					if (mCheckPort && port != null && !port.isOpen()) {
						synchronized (this) {
							if (mPort == port) {
								close();
							}
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// The loop ends only when the thread is interrupted.
						return;
					}
				}
			}, "Check port");
			mThreadCheckPort.setDaemon(true);
			mThreadCheckPort.start();
		}
	}

	public void readField(ModbusField field) throws IOException, SerialPortException {
		// The read function follows the field's Modbus type (1 coils, 2 discrete inputs, 4 input
		// registers, 3 holding registers), and the number of items read comes from
		// getRegisterCount; for example, an IEC_TIME holding field reads 4 registers with function
		// 3.
		int count = field.getRegisterCount();
		int[] values;
		switch (field.getModbusType()) {
		case COIL:
			values = readBits(1, field.getAddress(), count);
			break;
		case DISC_IN:
			values = readBits(2, field.getAddress(), count);
			break;
		case IN_REG:
			values = readRegisters(4, field.getAddress(), count);
			break;
		case HOLD_REG:
			values = readRegisters(3, field.getAddress(), count);
			break;
		default:
			// UNDEFINED fields, such as groups, have nothing to read.
			throw new IOException("Field can't be read: " + field);
		}
		// Storing the values fires the field's onDataUpdated listeners on this thread.
		field.setRawValues(values);
	}

	/** Reads every field of the list; groups and subgroups are skipped. */
	public void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
		for (ModbusField field : fields) {
			if (field.getFieldType() == FIELD_TYPE.FIELD) {
				readField(field);
			}
		}
	}

	/** Writes a user value: a number, a map string or a Date. */
	public void writeField(ModbusField field, Object userValue) throws IOException, SerialPortException {
		int[] raw = field.toRawValues(userValue);
		// A coil uses function 5 with 0xFF00 for on and 0 for off. A holding register with one raw
		// value uses function 6. Several values (a Date gives 4) use function 16 with the register
		// count, a byte count of twice that, then each value.
		if (field.getModbusType() == MODBUS_TYPE.COIL) {
			transact(pdu(5, field.getAddress(), raw[0] != 0 ? 0xFF00 : 0));
		} else if (field.getModbusType() != MODBUS_TYPE.HOLD_REG) {
			throw new IOException("Field can't be written: " + field);
		} else if (raw.length == 1) {
			transact(pdu(6, field.getAddress(), raw[0]));
		} else {
			ByteArrayOutputStream data = pdu(16, field.getAddress(), raw.length);
			data.write(raw.length * 2);
			for (int value : raw) {
				// ByteArrayOutputStream.write keeps only the low 8 bits, so value >> 8 and then
				// value give the high and low bytes.
				data.write(value >> 8);
				data.write(value);
			}
			transact(data);
		}
	}

	public void writeCoils(int address, int count, boolean[] values) throws IOException, SerialPortException {
		// Packs coils least significant bit first: coil i goes to bit i % 8 of byte i / 8, so 10
		// coils take (10 + 7) / 8 = 2 bytes. values needs at least count entries.
		ByteArrayOutputStream data = pdu(15, address, count);
		byte[] bytes = new byte[(count + 7) / 8];
		for (int i = 0; i < count; i++) {
			if (values[i]) {
				bytes[i / 8] |= 1 << (i % 8);
			}
		}
		data.write(bytes.length);
		data.write(bytes, 0, bytes.length);
		transact(data);
	}

	/** Reads one object of the device identification (2: firmware version, 128: sub version...). */
	public String readIdentification(int objectId) throws IOException, SerialPortException {
		// Function 0x2B with MEI type 0x0E and read code 4 asks for one specific object; only the
		// first object of the answer is decoded.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0x2B);
		data.write(0x0E);
		data.write(4);
		data.write(objectId);
		byte[] rsp = transact(data);
		// unit, 2B, 0E, code, conformity, more, next, count, id, length, value
		return new String(rsp, 10, rsp[9] & 0xFF, StandardCharsets.US_ASCII);
	}

	public String getDeviceSerial() throws IOException, SerialPortException {
		// Object 0x81 is the one read as the serial number.
		return readIdentification(0x81);
	}

	public void refreshLogs() throws IOException, SerialPortException {
		mLogs.refresh();
	}

	public void resetLogs() {
		mLogs.reset();
	}

	/**
	 * Package-private so ModbusLogs can read its registers. Data starts at index 3, after unit,
	 * function and byte count, and register i is the big-endian pair at 3 + 2i and 4 + 2i; for
	 * example, bytes 0x01 0x2C give 300.
	 */
	int[] readRegisters(int function, int address, int count) throws IOException, SerialPortException {
		byte[] rsp = transact(pdu(function, address, count));
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = (rsp[3 + 2 * i] & 0xFF) << 8 | (rsp[4 + 2 * i] & 0xFF);
		}
		return values;
	}

	private int[] readBits(int function, int address, int count) throws IOException, SerialPortException {
		byte[] rsp = transact(pdu(function, address, count));
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			// Bits are packed least significant first from byte 3: item i is bit i % 8 of byte 3 +
			// i / 8, so item 9 is bit 1 of byte 4.
			values[i] = (rsp[3 + i / 8] >> (i % 8)) & 1;
		}
		return values;
	}

	/**
	 * Function, 16-bit address and 16-bit value, each high byte first; the value is a count for
	 * reads and multi-writes, or the data itself for single writes.
	 */
	private static ByteArrayOutputStream pdu(int function, int address, int value) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(function);
		data.write(address >> 8);
		data.write(address);
		data.write(value >> 8);
		data.write(value);
		return data;
	}

	/** Sends one request (its PDU) and returns the whole answer frame, CRC checked. */
	private synchronized byte[] transact(ByteArrayOutputStream pdu) throws IOException, SerialPortException {
		ASerialPort port = mPort;
		if (port == null) {
			throw new IOException("No port open");
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(UNIT_ID);
		frame.writeBytes(pdu.toByteArray());
		int crc = crc(frame.toByteArray(), frame.size());
		frame.write(crc);
		frame.write(crc >> 8);
		// Drops stale bytes first so the answer read next belongs to this request.
		port.purgeRxBuffer();
		port.writeBytes(frame.toByteArray());
		for (IModbusCtrl listener : mListeners) {
			listener.onTxPkt();
		}

		ByteArrayOutputStream rsp = new ByteArrayOutputStream();
		// Reads unit and function first, because the function byte decides how many bytes follow.
		rsp.writeBytes(port.readBytes(2, TIMEOUT_MS));
		int function = rsp.toByteArray()[1] & 0xFF;
		if ((function & 0x80) != 0) {
			// An exception answer holds the exception code and the CRC: 3 more bytes.
			rsp.writeBytes(port.readBytes(3, TIMEOUT_MS));
		} else if (function <= 4) {
			byte[] count = port.readBytes(1, TIMEOUT_MS);
			rsp.writeBytes(count);
			rsp.writeBytes(port.readBytes((count[0] & 0xFF) + 2, TIMEOUT_MS));
		} else if (function == 0x2B) {
			// Identification answer: 6 header bytes whose last is the object count, then for each
			// object an id and length byte followed by that many value bytes, then the CRC.
			byte[] header = port.readBytes(6, TIMEOUT_MS);
			rsp.writeBytes(header);
			for (int i = 0; i < header[5]; i++) {
				byte[] object = port.readBytes(2, TIMEOUT_MS);
				rsp.writeBytes(object);
				rsp.writeBytes(port.readBytes(object[1] & 0xFF, TIMEOUT_MS));
			}
			rsp.writeBytes(port.readBytes(2, TIMEOUT_MS));
		} else {
			// Any other function is taken as a write echo: address and value or count (4 bytes)
			// plus 2 CRC bytes.
			rsp.writeBytes(port.readBytes(6, TIMEOUT_MS));
		}
		// Fires before the CRC check, so frames that fail it are counted as received too.
		for (IModbusCtrl listener : mListeners) {
			listener.onRxPkt();
		}

		byte[] bytes = rsp.toByteArray();
		int len = bytes.length - 2;
		// The CRC sits low byte first, the reverse of the register data.
		if (crc(bytes, len) != ((bytes[len] & 0xFF) | (bytes[len + 1] & 0xFF) << 8)) {
			throw new IOException("CRC error");
		}
		// Checked after the CRC, so a corrupt frame reports a CRC error rather than a Modbus
		// exception.
		if ((function & 0x80) != 0) {
			throw new IOException("Modbus exception code " + bytes[2]);
		}
		return bytes;
	}

	/** CRC-16/MODBUS of the first len bytes. */
	public static int crc(byte[] bytes, int len) {
		// For each byte, shifts right eight times and XORs in 0xA001 whenever the bit shifted out
		// was 1; the result stays within 16 bits.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= bytes[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
