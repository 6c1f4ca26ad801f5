package com.ixnorel.lib.common.serial.ctrl;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SerialPortOverTcp extends ASerialPort {
	
	/**
	 * Shared by every static list method; setConnetionsListFilePath replaces it for all later
	 * calls.
	 */
	private static String sConnectionListFilePath = System.getProperty("user.home")+"/Ixnorel/serial_over_tcp_connections.txt";
	
	public static class Connection {
		private String mRemoteHost = "";
		private int mRemotePort = 0;
		private String mName = "";
		
		public Connection(String stringConnection) {
			parseConnectionString(stringConnection);
		}
		
		public Connection(String remoteHost, int remotePort, String name) {
			mRemoteHost = remoteHost;
			mRemotePort = remotePort;
			mName = name;
		}
		
		// Expected format: tcp://host:port [name]
		public void parseConnectionString(String stringConnection) {
			if(stringConnection.startsWith("tcp://") == false) {
				return;
			}
			// The prefix check runs before trimming, so leading spaces cause a return; the trim
			// here only drops trailing whitespace.
			String trimed = stringConnection.trim().substring("tcp://".length());
			String[] splits = trimed.split(":");
			if(splits.length < 2) {
				return;
			}
			mRemoteHost = splits[0];
			splits = splits[1].split(" ", 2);
			mRemotePort = Integer.parseInt(splits[0]);
			if(splits.length < 2) {
				return;
			}
			// Removes every square bracket in the rest of the string, not only the outer pair.
			mName = splits[1].replaceAll("\\[|\\]", "");
		}
		
		public String getRemoteHost() {
			return mRemoteHost;
		}
		
		public void setRemoteHost(String remoteHost) {
			mRemoteHost = remoteHost;
		}
		
		public int getRemotePort() {
			return mRemotePort;
		}
		
		public void setRemotePort(int remotePort) {
			mRemotePort = remotePort;
		}
		
		public String getName() {
			return mName;
		}
		
		public void setName(String name) {
			mName = name;
		}
		
		/**
		 * Writes the same format that parseConnectionString reads. It is also the text matched by
		 * removeConnection and the value returned as the port name.
		 */
		public String toConnectionString() {
			String stringConnection = "tcp://"+mRemoteHost+":"+mRemotePort+" ["+mName+"]";
			return stringConnection;
		}
		
		public String toString() {
			return toConnectionString();
		}
		
	};
	
	public static void setConnetionsListFilePath(String filePath) {
		sConnectionListFilePath = filePath;
	}
	
	public static void addConnection(String remoteHost, int remotePort, String name) {
		Connection connection = new Connection(remoteHost, remotePort, name);
		addConnection(connection);
	}
	
	/**
	 * Failures are printed, not thrown. The FileWriter in append mode creates the file once its
	 * parent folders exist.
	 */
	public static void addConnection(Connection connection) {
		try {
			File f = new File(sConnectionListFilePath);
			if(f.exists() == false) {
				System.out.println("TCP connection file doesn't exist, creating folders");
				File parent = f.getParentFile();
				parent.mkdirs();
			}
			try (FileWriter fileWriter = new FileWriter(sConnectionListFilePath, true)) {
				fileWriter.write(connection.toConnectionString()+"\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeConnection(Connection connection) {
		List<String> strings = listConectionsStrings();
		// Opening with append false empties the file, so the lines are read into memory first and
		// then written back.
		try (FileWriter fileWriter = new FileWriter(sConnectionListFilePath, false)) {
			String stringToRemove = connection.toConnectionString();
			for(String str: strings) {
				// Matching ignores case and checks every line, so duplicate entries are all
				// removed.
				if(stringToRemove.compareToIgnoreCase(str) == 0) {
					continue;
				}
				else {
					fileWriter.write(str+"\r\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public static void removeConnection(String remoteHost, int remotePort, String name) {
		Connection connection = new Connection(remoteHost, remotePort, name);
		removeConnection(connection);
	}
	
	public static List<String> listConectionsStrings() {
		List<String> strings = new ArrayList<>();
		
		// A missing or unreadable file yields an empty or partial list without any error. Blank
		// lines are kept as empty strings.
		try (BufferedReader br = new BufferedReader(new FileReader(sConnectionListFilePath))) {
			
		    String line = br.readLine();

		    while (line != null) {
		        line = line.trim();
		    	strings.add(line);
		    	line = br.readLine();
		    }
		} catch(Exception e) {
		}
		
		return strings;
	}
	
	public static List<Connection> listConections() {
		List<String> strings = listConectionsStrings();
		List<Connection> connections = new ArrayList<>();
		for(String string: strings) {
			Connection connection = new Connection(string);
			connections.add(connection);
		}
		return connections;
	}

	private Connection mConnection;
	private Socket mSocket;

	@Override
	public boolean isOpen() {
		if(mSocket == null) {
			return false;
		}
		if((mSocket.isConnected() == false) || (mSocket.isClosed() == true)) {
			return false;
		}
		return true;
	}

	@Override
	public void purgeRxBuffer() {
		try {
			// Skips only what is already buffered, without blocking. It loops because more bytes
			// may arrive while skipping.
			while(mSocket.getInputStream().available() > 0) {
				mSocket.getInputStream().skip(mSocket.getInputStream().available());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void open(String portName) throws SerialPortException {
		try {
			mConnection = new Connection(portName);
			// The Socket constructor connects immediately, so an unreachable host fails here and
			// is reported under the given port name.
			mSocket = new Socket(mConnection.getRemoteHost(), mConnection.getRemotePort());
		} catch(Exception e) {
			throw new SerialPortException(portName, "open", e.getMessage());
		}
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws SerialPortException {
	}

	@Override
	public void close() throws SerialPortException {
		try {
			mSocket.close();
			// Clearing the field makes isOpen return false after close.
			mSocket = null;
		} catch(Exception e) {
			throw new SerialPortException(mConnection.toString(), "close", e.getMessage());
		}
	}

	@Override
	public byte readByte(int timeout) throws SerialPortException {
		byte b[] = readBytes(1, timeout);
		return b[0];
	}

	@Override
	public byte[] readBytes(int len, int timeout) throws SerialPortException {
		long startTimeMs = System.currentTimeMillis();
		// The deadline adds a 1000 ms margin: a timeout of 200 gives up about 1200 ms after the
		// start. The deadline is only checked when nothing is available, so data that keeps
		// arriving keeps the loop going.
		long timeoutMs = startTimeMs + timeout + 1000;
		long actualTimeMs;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int readLen = 0;
		int remainingLen = len;
		try {
			while(true) {
				readLen = getInputStream().available();
				// Capping each chunk at the remaining count means no more than len bytes are
				// consumed from the stream.
				if(readLen > remainingLen) {
					readLen = remainingLen;
				}
				if(readLen > 0) {
					byte[] tmp = new byte[readLen];
					int readCount = getInputStream().read(tmp);
					for(int i=0; i<readCount; i++) {
						bos.write(tmp[i]);
						remainingLen--;
					}
					if(remainingLen <= 0) {
						break;
					}
				}
				else {
					actualTimeMs = System.currentTimeMillis();
					if(actualTimeMs > timeoutMs) {
						throw new SerialPortException(mConnection.toString(), "readBytes", "Read timeout");
					}
				}
				// Polls about once per millisecond instead of blocking in read.
				QuietWrapper.sleep(1);	
			}
		} catch(Exception e) {
			// The "Read timeout" exception thrown above is also caught here and wrapped again,
			// keeping its message.
			throw new SerialPortException(mConnection.toString(), "readBytes", e.getMessage());
		}
		return bos.toByteArray();
	}

	@Override
	public void writeBytes(byte[] bytes) throws SerialPortException {
		try {
			getOutputStream().write(bytes);
			getOutputStream().flush();
		} catch (Exception e) {
			throw new SerialPortException(mConnection.toString(), "close", e.getMessage());
		}
	}

	@Override
	public String getPortName() {
		return mConnection.toConnectionString();
	}

	@Override
	public List<String> getPortNames() {
		// Holds only the current connection, so it needs a prior open.
		List<String> lst = new ArrayList<>();
		lst.add(getPortName());
		return lst;
	}

	@Override
	public void resetPort(String portName) {
		// Close failures are printed and the port is still reopened. Errors from open are also
		// only printed.
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			open(portName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public InputStream getInputStream() {
		try {
			// Returns null when the socket cannot supply the stream.
			return mSocket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return mSocket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String toString() {
		return getPortName();
	}
}
