/*
 * Names of the agent settings accepted as NAME=value by parseParamters.
 */
package com.ixnorel.lib.nat.traversal.model;

public enum AgentParameters {
	KEYSTORE_PATH, KEYSTORE_PASSWORD, LOCAL_PORT, PUBLIC_LIST_ENABLED
}
