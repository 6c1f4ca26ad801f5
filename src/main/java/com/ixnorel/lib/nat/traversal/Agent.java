// keystores/server.jks: keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost -storetype JKS -keystore server.jks -storepass KEYSTORE_PASSWORD_PLACEHOLDER -keypass KEYSTORE_PASSWORD_PLACEHOLDER
package com.ixnorel.lib.nat.traversal;

import com.ixnorel.lib.nat.traversal.model.AgentParameters;
import com.ixnorel.lib.nat.traversal.model.ArgId;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class Agent extends Observable<String> {

	/**
	 * A ConcurrentHashMap holds no nulls, so a parameter that was never set reads back as null
	 * from get.
	 */
	protected Map<AgentParameters, String> mParams = new ConcurrentHashMap<>();

	/** @param args overrides of the defaults, as NAME=value (NAME: an {@link AgentParameters} constant) */
	protected void parseParamters(List<String> args) {
		for (String arg : args) {
			// A limit of 2 keeps later '=' in the value, so "KEYSTORE_PATH=a=b" stores "a=b". An
			// argument with no '=' stores an empty string.
			String[] splits = arg.split("=", 2);
			try {
				// valueOf is case-sensitive and needs the exact constant name. A repeated name
				// keeps the last value.
				mParams.put(AgentParameters.valueOf(splits[0]), splits.length > 1 ? splits[1] : "");
			} catch (IllegalArgumentException e) {
				LOGGER.warning("Unknown parameter ignored: " + arg);
			}
		}
	}

	/** KEYSTORE_PATH is a classpath resource, or failing that a file path. */
	protected SSLServerSocketFactory getServerSocketFactory() {
		String path = mParams.get(AgentParameters.KEYSTORE_PATH);
		// KEYSTORE_PASSWORD must be set. Without it, toCharArray fails here, before the try, so
		// that failure is not wrapped in IllegalStateException.
		char[] password = mParams.get(AgentParameters.KEYSTORE_PASSWORD).toCharArray();
		try {
			InputStream in = Agent.class.getClassLoader().getResourceAsStream(path);
			// try-with-resources closes whichever stream was opened, resource or file.
			try (InputStream is = in != null ? in : new FileInputStream(path)) {
				KeyStore keyStore = KeyStore.getInstance("JKS");
				keyStore.load(is, password);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The same password unlocks both the store and the key inside it.
				kmf.init(keyStore, password);
				SSLContext context = SSLContext.getInstance("TLS");
				// Null trust managers and a null random source make SSLContext use its defaults.
				context.init(kmf.getKeyManagers(), null, null);
				return context.getServerSocketFactory();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to load keystore " + path, e);
		}
	}

	/**
	 * Stops at the first missing id, so only that one is logged. With no ids it returns true.
	 */
	protected boolean checkArgs(Map<ArgId, String> args, ArgId... ids) {
		for (ArgId id : ids) {
			if (!args.containsKey(id)) {
				LOGGER.info("Missing argument: " + id);
				return false;
			}
		}
		return true;
	}
}
