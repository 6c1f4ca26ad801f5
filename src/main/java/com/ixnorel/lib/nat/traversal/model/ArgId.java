/*
 * Argument names of a command. lookup maps unknown or null names to UNDEFINED.
 */
package com.ixnorel.lib.nat.traversal.model;

public enum ArgId {
	UUID, CLIENT_KEY, ROLE, UNDEFINED;

	public static ArgId lookup(String name) {
		for (ArgId id : values()) {
			if (id.name().equals(name))
				return id;
		}
		return UNDEFINED;
	}
}
