/*
 * Runs a TLS relay server that registers clients and splices pairs of their connections together.
 * start accepts connections in a loop and gives each one its own thread, which reads text lines:
 * "ID|value" lines build up an argument map, and a line starting with "#" is a command that uses
 * that map and then resets it. Announced clients sit in a map shared by all threads and keyed by
 * their socket. A TCP_BRIDGE command creates a TcpBridge, stores it in a second shared map under a
 * random UUID and sends TCP_BRIDGE_START to both agents. Once both agents' data connections report
 * TCP_BRIDGE_SOCKET, each of those threads stops reading lines and copies raw bytes to the other
 * socket until end of stream.
 */
package com.ixnorel.lib.nat.traversal;

import com.ixnorel.lib.nat.traversal.model.AgentParameters;
import com.ixnorel.lib.nat.traversal.model.ArgId;
import com.ixnorel.lib.nat.traversal.model.ClientModel;
import com.ixnorel.lib.nat.traversal.model.CmdFactory;
import com.ixnorel.lib.nat.traversal.model.CmdId;
import com.ixnorel.lib.nat.traversal.model.Role;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class AgentServer extends Agent {

	private SSLServerSocketFactory mSsl;
	/**
	 * Accept-loop flag: start sets it and stop clears it, and it is only checked after an accept
	 * returns.
	 */
	AtomicBoolean mContinueThread = new AtomicBoolean(false);
	/**
	 * Registered clients keyed by their control socket: ANNOUNCE adds them and the owning thread
	 * removes them on exit, while LIST and TCP_BRIDGE read them from other threads.
	 */
	private Map<Socket, ClientModel> mClients = new ConcurrentHashMap<>();
	/**
	 * Bridges keyed by their UUID, from TCP_BRIDGE until one side's data connection ends or setup
	 * fails.
	 */
	private Map<String, TcpBridge> mTcpBridges = new ConcurrentHashMap<>();
	/**
	 * Volatile so stop, called on another thread, sees the socket that start created.
	 */
	private volatile SSLServerSocket mSslSocket;

	/**
	 * Defaults are put into mParams before the command line is parsed, and the socket factory is
	 * built only after both.
	 */
	public AgentServer(List<String> args) {

		// Default values:
		mParams.put(AgentParameters.KEYSTORE_PATH, "com/ixnorel/lib/nat/traversal/keystores/server.jks");
		mParams.put(AgentParameters.KEYSTORE_PASSWORD, "KEYSTORE_PASSWORD_PLACEHOLDER");
		mParams.put(AgentParameters.LOCAL_PORT, "5789");
		mParams.put(AgentParameters.PUBLIC_LIST_ENABLED, "false");

		// parse command line:
		parseParamters(args);

		// init server ssl socket factory
		mSsl = getServerSocketFactory();

	}

	/**
	 * Writes the string's bytes in the platform charset without adding a line end, and returns
	 * false instead of throwing so a dead peer does not end the caller's loop.
	 */
	private boolean writeToSocket(Socket socket, String string) {
		try {
			socket.getOutputStream().write(string.getBytes());
			return true;
		} catch (Exception e) {
			LOGGER.info("Unable to write to socket: " + string);
		}
		return false;
	}

	/**
	 * Blocks the caller; the loop ends when accept throws, as it does once stop closes the server
	 * socket, and the exception is then printed.
	 */
	public void start() {
		try {
			LOGGER.info("Starting server");
			mSslSocket = (SSLServerSocket) mSsl.createServerSocket(Integer.parseInt(mParams.get(AgentParameters.LOCAL_PORT)));
			mContinueThread.set(true);
			while (mContinueThread.get()) {
				Socket socket = mSslSocket.accept();
				socket.setKeepAlive(true);
				// One thread per accepted connection; activeTcpBridge is set once this socket has
				// become one data side of a bridge.
				new Thread(() -> {
					TcpBridge activeTcpBridge = null;
					try {
						LOGGER.info("New connection from " + socket.getRemoteSocketAddress());
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// knownKeys belongs to this connection only, so keys added here affect
						// only this connection's LIST and TCP_BRIDGE.
						Map<ArgId, String> argsMap = new ConcurrentHashMap<>();
						List<String> knownKeys = new ArrayList<>();
						boolean continueLoop = true;
						while (continueLoop) {
							if (activeTcpBridge != null) {
								byte[] buffer = new byte[1024];
								int readCount = socket.getInputStream().read(buffer);
								if (readCount > 0) {
									activeTcpBridge.getBridgedSocket(socket).getOutputStream().write(buffer, 0, readCount);
								}
								// read returns -1 at end of stream, which leaves the loop so the
								// bridge is disposed below; a read of 0 just loops again.
								if (readCount < 0) break; // peer closed: dispose the bridge
								continue;
							}
							String line = reader.readLine();
							if (line == null)
								break;
							line = line.trim();
							LOGGER.info(line);
							if (line.startsWith("#")) {
								CmdId cmdId = CmdId.lookup(line);
								switch (cmdId) {
								case ANNOUNCE:
									// Stores the arguments gathered since the last command as this
									// client's properties; announcing again replaces the entry.
									mClients.put(socket, new ClientModel(argsMap));
									break;
								case CLOSE:
									continueLoop = false;
									break;
								case LIST:
									// without a public list, only clients with a known key are listed
									if (mParams.get(AgentParameters.PUBLIC_LIST_ENABLED).compareToIgnoreCase("true") != 0) {
										LOGGER.info("Looking for client with key");
										// With no known keys nothing is sent back, not even
										// LIST_START.
										if (knownKeys.size() <= 0) {
											LOGGER.info("No know keys");
											break;
										}
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_START));
										// A client is listed when its CLIENT_KEY equals any known
										// key; clients without a key are skipped, and the
										// requester itself can appear.
										for (Map.Entry<Socket, ClientModel> entryClients : mClients.entrySet()) {
											String entryKey = entryClients.getValue().getProperties().get(ArgId.CLIENT_KEY);
											if (entryKey == null)
												continue;
											boolean match = false;
											for (String key : knownKeys) {
												if (key.compareTo(entryKey) == 0) {
													match = true;
												}
											}
											if (match) {
												LOGGER.info("Found matching client");
												writeToSocket(socket, CmdFactory.build(CmdId.LIST_ITEM, entryClients.getValue().getProperties()));
											}
										}
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_FINISHED));
									} else {
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_START));
										for (Map.Entry<Socket, ClientModel> entryClients : mClients.entrySet()) {
											// In public mode every announced client except the
											// requester is listed, whether or not it has a key.
											if (entryClients.getKey() == socket)
												continue;
											writeToSocket(socket, CmdFactory.build(CmdId.LIST_ITEM, entryClients.getValue().getProperties()));
										}
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_FINISHED));
									}
									break;
								case LIST_ADD_KNOWN_KEY:
									if (!checkArgs(argsMap, ArgId.CLIENT_KEY)) {
										LOGGER.info("List add know key must include client keys");
										break;
									}
									String key = argsMap.get(ArgId.CLIENT_KEY);
									// Keys shorter than 32 characters are dropped: a 31-character
									// key is only logged, while a 32-character key is accepted.
									if (key.length() < 32) {
										LOGGER.info("Key must be > 32 char long" + line);
										break;
									}
									if (!knownKeys.contains(key))
										knownKeys.add(key);
									break;
								case LIST_CLEAR_KNOWN_KEY:
									knownKeys.clear();
									break;
								case LIST_START:
									LOGGER.info("Not implementes on server" + line);
									break;
								case LIST_ITEM:
									LOGGER.info("Not implementes on server" + line);
									break;
								case LIST_FINISHED:
									LOGGER.info("Not implementes on server" + line);
									break;
								case TCP_BRIDGE:
									TcpBridge tcpBridge = null;
									if (!checkArgs(argsMap, ArgId.UUID))
										break;
									String uuid = argsMap.get(ArgId.UUID);
									// Only the first client whose UUID matches is considered; the
									// requester becomes the master agent and the matched client
									// the slave agent.
									for (Map.Entry<Socket, ClientModel> entry : mClients.entrySet()) {
										if (entry.getValue().isUuidMatch(uuid)) {
											boolean isAllowed = true;
											// check white listed if enabled
											if (mParams.get(AgentParameters.PUBLIC_LIST_ENABLED).compareToIgnoreCase("true") != 0) {
												String clientKey = entry.getValue().getProperties().get(ArgId.CLIENT_KEY);
												if (clientKey == null) {
													isAllowed = false;
													LOGGER.info("Missing client key");
												} else {
													// check if the matched client's key is in the whitelist
													if (!knownKeys.contains(clientKey)) {
														isAllowed = false;
														LOGGER.info("Unknown client key");
													}
												}
											}
											if (isAllowed) {
												LOGGER.info("Found matching client: " + entry.getValue().getProperties());
												tcpBridge = new TcpBridge(UUID.randomUUID().toString(), socket, entry.getKey());
											}
											// Leaves the search at the first match even when that
											// client was refused.
											break;
										}
									}
									if (tcpBridge != null) {
										mTcpBridges.put(tcpBridge.getUuid(), tcpBridge);
										Map<ArgId, String> args = new ConcurrentHashMap<>();
										args.put(ArgId.UUID, tcpBridge.getUuid());
										args.put(ArgId.ROLE, Role.MASTER.getName());
										// The same map is reused and ROLE is overwritten between
										// the two sends, so both agents get the same bridge UUID,
										// one as MASTER and the other as SLAVE.
										writeToSocket(tcpBridge.getMasterAgentSocket(), CmdFactory.build(CmdId.TCP_BRIDGE_START, args));
										args.put(ArgId.ROLE, Role.SLAVE.getName());
										writeToSocket(tcpBridge.getSlaveAgentSocket(), CmdFactory.build(CmdId.TCP_BRIDGE_START, args));
									}
									break;
								case TCP_BRIDGE_START:
									LOGGER.info("Not implementes on server" + line);
									break;
								// Arrives on a new data connection from each agent: this socket is
								// registered as the side named by ROLE, then the thread waits for
								// the other side.
								case TCP_BRIDGE_SOCKET:
									if (!checkArgs(argsMap, ArgId.UUID, ArgId.ROLE))
										break;
									String uuid2 = argsMap.get(ArgId.UUID);
									Role role = Role.lookup(argsMap.get(ArgId.ROLE));
									TcpBridge tcpBridge2 = mTcpBridges.get(uuid2);
									if (tcpBridge2 == null) {
										LOGGER.info("TCP bridge not found: " + line);
										// Closing here makes the next readLine fail, so the thread
										// ends through the cleanup below.
										socket.close();
										break;
									}
									switch (role) {
									case MASTER:
									case SLAVE:
										Map<ArgId, String> args = new ConcurrentHashMap<>();
										args.put(ArgId.UUID, tcpBridge2.getUuid());
										Socket agentSocket = null;
										if (role == Role.MASTER) {
											args.put(ArgId.ROLE, Role.MASTER.getName());
											tcpBridge2.setMasterSocket(socket);
											agentSocket = tcpBridge2.getMasterAgentSocket();
										} else {
											args.put(ArgId.ROLE, Role.SLAVE.getName());
											tcpBridge2.setSlaveSocket(socket);
											agentSocket = tcpBridge2.getSlaveAgentSocket();
										}
										// Both data threads wait on the same latch. If the master
										// side arrives at 0 ms and the slave side at 1000 ms, both
										// waits return true, the master's after about 1000 ms. If
										// the slave never arrives, the master gives up after 3000
										// ms and removes the bridge.
										if ((agentSocket != null) && (tcpBridge2.waitReady(3000))) {
											activeTcpBridge = tcpBridge2;
											writeToSocket(agentSocket, CmdFactory.build(CmdId.TCP_BRIDGE_ESTABLISHED, args));
											LOGGER.info("Active established on " + socket.getRemoteSocketAddress());
										} else {
											LOGGER.info("TCP bridge not ready on time: " + line);
											mTcpBridges.remove(tcpBridge2.getUuid());
											socket.close();
										}
										break;
									case UNDEFINED:
										LOGGER.info("Invalid role" + line);
										mTcpBridges.remove(tcpBridge2.getUuid());
										socket.close();
										break;
									}
									break;
								case TCP_BRIDGE_ESTABLISHED:
									LOGGER.info("Not implementes on server" + line);
									break;
								case UNDEFINED:
									LOGGER.info("Unknown method found on server: " + line);
									break;
								}
								// A fresh map after every command, so each set of arguments
								// applies to exactly one command.
								argsMap = new ConcurrentHashMap<>();
								LOGGER.info("");
								continue;
							}
							// Splits on a literal pipe and uses only the first two fields, so
							// "ID|a|b" stores "a" and a bare "ID" stores an empty value.
							String[] splits = line.split("[|]");
							if (splits.length > 0) {
								ArgId argId = ArgId.lookup(splits[0]);
								if (argId != ArgId.UNDEFINED) {
									argsMap.put(argId, splits.length > 1 ? splits[1] : "");
								} else
									LOGGER.info("Unknown argument found on server: " + line);
							}
						}
						reader.close(); // implicit close of socket
					} catch (Exception e1) {
						LOGGER.info("Exception on server thread (" + socket.getRemoteSocketAddress() + "): " + e1.getMessage());
					}
					// Reached after a normal exit or an exception; disposing closes both data
					// sockets, so the peer thread's read also ends, and its own remove of the same
					// UUID does nothing.
					if (activeTcpBridge != null) {
						mTcpBridges.remove(activeTcpBridge.getUuid());
						activeTcpBridge.dispose();
						activeTcpBridge = null;
					}
					try {
						socket.close();
					} catch (Exception e1) {
						// ignore
					}
					// For a data connection that never announced, this remove does nothing.
					mClients.remove(socket);
				}, "Client " + socket.getRemoteSocketAddress()).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes only the listening socket, which unblocks accept; connections already accepted keep
	 * running.
	 */
	public synchronized void stop() {
		mContinueThread.set(false);
		try {
			mSslSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the java.util.logging line format, copies the arguments into a list and blocks inside
	 * start.
	 */
	public static void main(String[] args) {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
		List<String> listArgs = new ArrayList<>();
		for (String arg : args) {
			listArgs.add(arg);
		}
		AgentServer agent = new AgentServer(listArgs);
		agent.start();
	}

}
