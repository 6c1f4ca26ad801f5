/*
 * Command names. lookup matches only an exact, case-sensitive "#NAME" line, and returns UNDEFINED
 * for anything else, including null.
 */
package com.ixnorel.lib.nat.traversal.model;

public enum CmdId {
	ANNOUNCE, CLOSE, LIST, LIST_ADD_KNOWN_KEY, LIST_CLEAR_KNOWN_KEY, LIST_START, LIST_ITEM, LIST_FINISHED, TCP_BRIDGE,
	TCP_BRIDGE_START, TCP_BRIDGE_SOCKET, TCP_BRIDGE_ESTABLISHED, UNDEFINED;

	/** @param line a command line: "#NAME" */
	public static CmdId lookup(String line) {
		for (CmdId id : values()) {
			if (("#" + id.name()).equals(line))
				return id;
		}
		return UNDEFINED;
	}
}
