package com.ixnorel.lib.nat.traversal.model;

import java.util.Map;

/** Builds a command as the server reads it: one "ARG|value" line per argument, then the "#CMD" line. */
public class CmdFactory {

	public static String build(CmdId cmdId) {
		return "#" + cmdId.name() + "\n";
	}

	public static String build(CmdId cmdId, Map<ArgId, String> args) {
		StringBuilder sb = new StringBuilder();
		for (ArgId argId : ArgId.values()) {
			if (args.containsKey(argId))
				sb.append(argId.name()).append('|').append(args.get(argId)).append('\n');
		}
		return sb.append(build(cmdId)).toString();
	}
}
