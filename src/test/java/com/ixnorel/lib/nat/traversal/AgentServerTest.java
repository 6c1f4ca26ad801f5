/*
 * Runs AgentServer on a free local port and talks to it over TLS in text lines, ARG|value lines
 * followed by a #COMMAND line. The tests cover parameter parsing, the public and known-key lists,
 * a TCP bridge and stopping while accepting.
 */
package com.ixnorel.lib.nat.traversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnorel.lib.nat.traversal.model.AgentParameters;
import com.ixnorel.lib.nat.traversal.model.ArgId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class AgentServerTest {

	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private int mPort;

	private class Client {
		final Socket mSocket;
		final BufferedReader mReader;

		Client() throws Exception {
			SSLContext context = SSLContext.getInstance("TLS");
			// The trust manager checks nothing, so the handshake goes through with whatever
			// certificate the server presents.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String type) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			Socket socket = null;
			// The server starts on another thread, so connecting is retried every 50 ms; the 102nd
			// failure is rethrown, about 5 s in.
			for (int i = 0; socket == null; i++) {
				try {
					socket = context.getSocketFactory().createSocket("127.0.0.1", mPort);
				} catch (IOException e) {
					if (i > 100)
						throw e;
					Thread.sleep(50);
				}
			}
			mSocket = socket;
			mSocket.setSoTimeout(5000);
			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
		}

		Client send(String... lines) throws IOException {
			// Every line ends with a newline; this is returned for chaining.
			mSocket.getOutputStream().write((String.join("\n", lines) + "\n").getBytes());
			return this;
		}

		List<String> readUntil(String last) throws IOException {
			List<String> lines = new ArrayList<>();
			String line;
			// The terminator is kept in the list; a null at end of stream is added and also stops
			// the loop.
			do {
				lines.add(line = mReader.readLine());
			} while (line != null && !line.equals(last));
			return lines;
		}

		List<String> list() throws IOException {
			return send("#LIST").readUntil("#LIST_FINISHED");
		}
	}

	private AgentServer startServer(boolean isPublic) throws IOException {
		// Closing a socket bound to port 0 frees a port for the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			mPort = socket.getLocalPort();
		}
		AgentServer server = new AgentServer(Arrays.asList("LOCAL_PORT=" + mPort, "PUBLIC_LIST_ENABLED=" + isPublic));
		Thread thread = new Thread(server::start);
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void testParametersAndArgs() {
		Agent agent = new Agent();
		agent.mParams.put(AgentParameters.LOCAL_PORT, "5789");
		// Given values override the preset 5789; the unknown name and the line without = are
		// dropped, leaving two entries.
		agent.parseParamters(Arrays.asList("LOCAL_PORT=6000", "PUBLIC_LIST_ENABLED=true", "UNKNOWN=1", "bare"));
		assertEquals("6000", agent.mParams.get(AgentParameters.LOCAL_PORT));
		assertEquals("true", agent.mParams.get(AgentParameters.PUBLIC_LIST_ENABLED));
		assertEquals(2, agent.mParams.size());
		assertTrue(agent.checkArgs(Map.of(ArgId.UUID, "x"), ArgId.UUID));
		assertFalse(agent.checkArgs(Map.of(ArgId.UUID, "x"), ArgId.UUID, ArgId.ROLE));
	}

	@Test
	public void testPublicList() throws Exception {
		startServer(true);
		Client a = new Client();
		a.send("UUID|a", "CLIENT_KEY|ka", "#ANNOUNCE").list(); // a's list answered: a is announced
		Client b = new Client();
		assertEquals(Arrays.asList("#LIST_START", "UUID|a", "CLIENT_KEY|ka", "#LIST_ITEM", "#LIST_FINISHED"),
				b.send("UUID|b", "#ANNOUNCE").list());
	}

	@Test
	public void testKnownKeys() throws Exception {
		startServer(false);
		List<String> listA = Arrays.asList("#LIST_START", "UUID|a", "CLIENT_KEY|" + KEY, "#LIST_ITEM", "#LIST_FINISHED");
		Client a = new Client();
		// With the public list off, a sees itself only once its own key is added as known.
		assertEquals(listA, a.send("UUID|a", "CLIENT_KEY|" + KEY, "#ANNOUNCE", "CLIENT_KEY|" + KEY, "#LIST_ADD_KNOWN_KEY").list());
		Client b = new Client();
		// no known key, then a short key: both lists answer nothing
		b.send("#LIST", "CLIENT_KEY|" + KEY.substring(1), "#LIST_ADD_KNOWN_KEY", "#LIST");
		// readUntil reads from where the stream stands, so this equality also shows that the two
		// earlier #LIST commands sent no lines.
		assertEquals(listA, b.send("CLIENT_KEY|" + KEY, "#LIST_ADD_KNOWN_KEY").list());
		b.send("#LIST_CLEAR_KNOWN_KEY", "#LIST", "#CLOSE");
		// The list stays silent once known keys are cleared, and #CLOSE ends the stream, so the
		// first read is null.
		assertNull(b.mReader.readLine());
	}

	@Test
	public void testTcpBridge() throws Exception {
		startServer(true);
		Client a = new Client();
		a.send("UUID|a", "#ANNOUNCE").list();
		Client b = new Client();
		b.send("UUID|b", "#ANNOUNCE").list();
		a.send("UUID|b", "#TCP_BRIDGE");
		List<String> startA = a.readUntil("#TCP_BRIDGE_START");
		// The first line, the bridge id, is kept as sent and echoed back on the new sockets; a is
		// master and b slave.
		String uuid = startA.get(0);
		assertEquals(Arrays.asList(uuid, "ROLE|master", "#TCP_BRIDGE_START"), startA);
		assertEquals(Arrays.asList(uuid, "ROLE|slave", "#TCP_BRIDGE_START"), b.readUntil("#TCP_BRIDGE_START"));
		Client a2 = new Client().send(uuid, "ROLE|master", "#TCP_BRIDGE_SOCKET");
		Client b2 = new Client().send(uuid, "ROLE|slave", "#TCP_BRIDGE_SOCKET");
		// Once both second connections have named the bridge and their role, each first connection
		// is told the bridge is established.
		assertEquals(Arrays.asList(uuid, "ROLE|master", "#TCP_BRIDGE_ESTABLISHED"), a.readUntil("#TCP_BRIDGE_ESTABLISHED"));
		assertEquals(Arrays.asList(uuid, "ROLE|slave", "#TCP_BRIDGE_ESTABLISHED"), b.readUntil("#TCP_BRIDGE_ESTABLISHED"));
		a2.mSocket.getOutputStream().write(1);
		assertEquals(1, b2.mSocket.getInputStream().read());
		b2.mSocket.getOutputStream().write(2);
		assertEquals(2, a2.mSocket.getInputStream().read());
		// Closing one bridged end makes the other read -1.
		a2.mSocket.close();
		assertEquals(-1, b2.mSocket.getInputStream().read()); // closed by the server
	}

	@Test(timeout = 10000)
	public void testStopWhileAcceptingAndDisposeHalfReadyBridge() throws Exception {
		AgentServer server = startServer(true);
		// A list answer shows the accept loop runs, so stop is called while it waits; the test
		// timeout bounds it.
		new Client().list(); // the server is accepting
		server.stop();
		TcpBridge bridge = new TcpBridge("u", null, null);
		Socket slave = new Socket();
		bridge.setSlaveSocket(slave);
		// With only its slave socket set, the bridge is not ready in 10 ms, and dispose must still
		// close that socket.
		assertFalse(bridge.waitReady(10));
		bridge.dispose();
		assertTrue(slave.isClosed());
	}
}
