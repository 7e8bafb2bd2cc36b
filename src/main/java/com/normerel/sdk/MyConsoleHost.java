package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Example host: plays the part of the app's servlet from a console. Each line read from standard
 * input is what the learner said; each entry of the reply is printed on a line of its own.
 * Arguments: root (ending with '/'), script name, user name, role.
 */
public class MyConsoleHost {
	public static void main(String[] args) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		int requestSN = 0;
		String line = br.readLine();
		while (line != null) {
			requestSN++;
			ArrayList<String> reply = ScriptSDK.getInstance().getNextLine(args[0], args[1], args[2], line, args[3],
					requestSN + "");
			if (reply == null) {
				System.out.println("Script init failed for " + args[1]);
				return;
			}
			for (int i = 0; i < reply.size(); i++) {
				System.out.println("> " + reply.get(i));
			}
			line = br.readLine();
		}
	}
}
