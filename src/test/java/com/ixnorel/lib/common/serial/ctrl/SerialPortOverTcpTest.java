package com.ixnorel.lib.common.serial.ctrl;

import static org.junit.Assert.*;

import com.ixnorel.lib.common.serial.model.SerialPortException;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SerialPortOverTcpTest {

	@Test
	public void connectionListRoundTrip() throws Exception {
		File file = File.createTempFile("connections", ".txt");
		// The temp file is deleted and its name reused as a folder, so the list path points into
		// folders that do not exist yet.
		file.delete();
		SerialPortOverTcp.setConnetionsListFilePath(new File(file, "sub/list.txt").getPath());
		SerialPortOverTcp.addConnection("127.0.0.1", 5020, "bench");
		SerialPortOverTcp.addConnection(new SerialPortOverTcp.Connection("tcp://localhost:502 [site]"));
		assertEquals("[tcp://127.0.0.1:5020 [bench], tcp://localhost:502 [site]]",
				SerialPortOverTcp.listConections().toString());
		SerialPortOverTcp.removeConnection("127.0.0.1", 5020, "bench");
		assertEquals("[tcp://localhost:502 [site]]", SerialPortOverTcp.listConectionsStrings().toString());
	}

	@Test
	public void portWritesReadsAndTimesOut() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SerialPortOverTcp port = new SerialPortOverTcp();
			port.open("tcp://127.0.0.1:" + server.getLocalPort() + " [echo]");
			assertTrue(port.isOpen());
			try (Socket peer = server.accept()) {
				port.writeBytes(new byte[] { 1, 2, 3 });
				byte[] received = peer.getInputStream().readNBytes(3);
				// The bytes are sent back reversed, so the read checks their order as well as
				// their content.
				peer.getOutputStream().write(new byte[] { received[2], received[1], received[0] });
				assertArrayEquals(new byte[] { 3, 2, 1 }, port.readBytes(3, 100));
				long start = System.currentTimeMillis();
				// With nothing more sent, readByte must throw, and only after its 100 ms timeout
				// has passed.
				assertThrows(SerialPortException.class, () -> port.readByte(100));
				assertTrue(System.currentTimeMillis() - start >= 100);
			}
			port.close();
			assertFalse(port.isOpen());
			assertThrows(SerialPortException.class, () -> port.open("tcp://127.0.0.1:1 [closed]"));
		}
	}
}
