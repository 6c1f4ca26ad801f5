/*
 * Peer roles. lookup ignores case, so lookup(getName()) gives back the same role, and null gives
 * UNDEFINED.
 */
package com.ixnorel.lib.nat.traversal.model;

public enum Role {
	MASTER, SLAVE, UNDEFINED;

	public String getName() {
		return name().toLowerCase();
	}

	public static Role lookup(String name) {
		for (Role role : values()) {
			if (role.name().equalsIgnoreCase(name))
				return role;
		}
		return UNDEFINED;
	}
}
