/*
 * Holds the four connections of one relay: the two agents' control sockets, fixed when the bridge
 * is built, and the two data sockets that arrive later. A latch starting at 2 is counted down once
 * per side when its data socket is first set, so waitReady returns true only after both are
 * present. getBridgedSocket then maps each data socket to the other one, and dispose closes the
 * data sockets but not the control sockets.
 */
package com.ixnorel.lib.nat.traversal;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TcpBridge {

	protected static final Logger LOGGER = Logger.getLogger("global");

	private final String mUuid;
	private final Socket mMasterAgentSocket;
	private final Socket mSlaveAgentSocket;
	private Socket mMasterSocket = null;
	private Socket mSlaveSocket = null;
	/**
	 * One count for each data side, master and slave.
	 */
	private CountDownLatch mCountDownLatch = new CountDownLatch(2);

	public TcpBridge(String uuid, Socket masterSocket, Socket slaveSocket) {
		mUuid = uuid;
		mMasterAgentSocket = masterSocket;
		mSlaveAgentSocket = slaveSocket;
	}

	public String getUuid() {
		return mUuid;
	}

	public Socket getMasterAgentSocket() {
		return mMasterAgentSocket;
	}

	public Socket getSlaveAgentSocket() {
		return mSlaveAgentSocket;
	}

	public Socket getMasterSocket() {
		return mMasterSocket;
	}

	public void setMasterSocket(Socket masterSocket) {
		// Only the first non-null socket for a side is kept, so a repeated call cannot count the
		// latch down twice.
		if ((masterSocket != null) && (mMasterSocket == null)) {
			mMasterSocket = masterSocket;
			mCountDownLatch.countDown();
		}
	}

	public Socket getSlaveSocket() {
		return mSlaveSocket;
	}

	public void setSlaveSocket(Socket slaveSocket) {
		if ((slaveSocket != null) && (mSlaveSocket == null)) {
			mSlaveSocket = slaveSocket;
			mCountDownLatch.countDown();
		}
	}

	/**
	 * Returns false on timeout or interrupt, and restores the thread's interrupt flag in the
	 * interrupt case.
	 */
	public boolean waitReady(int ms) {
		try {
			return mCountDownLatch.await(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * Each data socket is closed in its own try, so a failure on one still lets the other close.
	 */
	public void dispose() {
		try {
			LOGGER.info("Closing master socket: " + getMasterSocket());
			if (getMasterSocket() != null)
				getMasterSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			LOGGER.info("Closing slave socket: " + getSlaveSocket());
			if (getSlaveSocket() != null)
				getSlaveSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any socket other than the master data socket maps to the master: the slave socket gives the
	 * master socket, and the master gives the slave, which is null until set.
	 */
	public Socket getBridgedSocket(Socket socket) {
		return socket == mMasterSocket ? mSlaveSocket : mMasterSocket;
	}

}
