/*
 * Holds a client's arguments. isUuidMatch is false for a null uuid or when no UUID is stored.
 */
package com.ixnorel.lib.nat.traversal.model;

import java.util.Map;

public class ClientModel {

	private final Map<ArgId, String> mProperties;

	public ClientModel(Map<ArgId, String> properties) {
		mProperties = properties;
	}

	public Map<ArgId, String> getProperties() {
		return mProperties;
	}

	public boolean isUuidMatch(String uuid) {
		return uuid != null && uuid.equals(mProperties.get(ArgId.UUID));
	}
}
