package com.normerel.sdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: copies the sample scripts to a root of its own and plays one script there through
 * ScriptSDK.getNextLine, one request SN a call.
 */
class MySamples {
	private final String root;
	private final String scriptName;
	private int requestSN = 0;

	MySamples(Path dir, String iScriptName) throws IOException {
		// scripts alone: what the SDK wrote beside them on an earlier run stays behind
		Path from = Paths.get("samples");
		try (Stream<Path> paths = Files.walk(from.resolve("scripts"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = dir.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else if (!Files.exists(to)) {
					Files.copy(p, to);
				}
			}
		}
		root = dir.toString() + "/";
		scriptName = iScriptName;
	}

	String root() {
		return root;
	}

	/**
	 * The reply to one input, copied, since the SDK clears the list it returned on its next call.
	 */
	List<String> say(String input) {
		requestSN++;
		return sayAs(input, requestSN + "");
	}

	List<String> sayAs(String input, String sn) {
		ArrayList<String> reply = ScriptSDK.getInstance().getNextLine(root, scriptName, "anna", input, "0", sn);
		return reply == null ? null : new ArrayList<String>(reply);
	}

	/**
	 * Starts the dialogue again, then says each input; returns the last reply.
	 */
	List<String> play(String... inputs) {
		List<String> reply = say("RESTART");
		for (String input : inputs) {
			reply = say(input);
		}
		return reply;
	}

	static String text(List<String> reply) {
		return String.join("\n", reply);
	}
}
