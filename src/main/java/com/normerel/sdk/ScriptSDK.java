/*
 * Routes each line of user input to a script object and returns its reply lines. getNextLine looks
 * a script up by name in a static cache, builds and initializes it on first use with a class
 * chosen by the name, and makes it the running script. That script's status is then given the
 * caller's role and passed to getReply. The cache and running script are static state shared
 * across calls, so a script keeps its status between requests for the same name. httpGet is a
 * separate helper that reads a URL's body as UTF-8 text.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ScriptSDK {
	public static final String HTTP_SERVER = "http://localhost:8080/NormerelServlet/SDKDataRecorder?";
	private static final ScriptSDK sdk = new ScriptSDK();
	private static HashMap<String, MyScript> scriptList = new HashMap<String, MyScript>();
	/**
	 * Last script served; a request naming a different script replaces it with the cached or newly
	 * built one.
	 */
	private static MyScript runningScript = null;

	private ScriptSDK() {
	}

	public static ScriptSDK getInstance() {
		return sdk;
	}

	public ArrayList<String> getNextLine(String scriptRoot, String scriptName,
			String userName, String inStr, String role, String requestSN) {

		// Check the running script
		if (runningScript == null
				|| (!runningScript.getScriptName().equals(scriptName))) {

			// Look for the desired script
			MyScript script = scriptList.get(scriptName);
			// A script is built only on a cache miss; the first matching name rule below wins, and
			// unmatched names get the plain script.
			if (script == null) {
				// Intialize a new script
				MyStatus status = null;

				if (scriptName.startsWith(Constants.COURSE_MODULE_PREFIX)) {
					// Course module
					script = new ModularScript(scriptRoot, scriptName);
					// Only course modules get a custom status tied to the script; every other
					// branch gets the default status below.
					status = new CourseModuleStatus(userName, script);
				} else if (scriptName.equals("findingBetty.txt")) {
					// Myroom
					script = new MyRoomScript(scriptRoot, scriptName);

				} else if (scriptName.equals("alex_checkin.txt")) {
					// Myroom Alex
					script = new AlexCheckinScript(scriptRoot, scriptName);

				} else if (scriptName.equals("alex_flirt.txt")) {
					// Myroom Alex
					script = new AlexElevatorScript(scriptRoot, scriptName);
				} else if (scriptName.startsWith("game_")) {
					// Game Kid
					script = new KidScript(scriptRoot, scriptName);
				} else if (scriptName.startsWith("kid_")) {
					// Kids
					script = new KidScript(scriptRoot, scriptName);
				} else {
					script = new MyScript(scriptRoot, scriptName);
				}

				// Check the initialization of the file
				if (!script.isInitOK()) {
					System.out.println("Script init failed for " + scriptName);
					// A failed script is not cached, so the next request for the same name tries
					// to build it again.
					return null;
				}

				// Use the default status
				if (status == null)
					status = new MyStatus(userName);

				// Set the status for the script
				script.setStatus(status);

				// Store it
				scriptList.put(scriptName, script);
			}

			// Set as the current running script
			runningScript = script;
		}

		MyStatus status = runningScript.getStatus();
		// role must be an integer string, or parseInt throws NumberFormatException out of this
		// method.
		status.setRole(Integer.parseInt(role));
		return runningScript.getReply(status, inStr, requestSN);
	}

	/**
	 * Errors such as a bad URL or a failed connection are printed and swallowed, so the caller
	 * gets whatever was read so far, possibly an empty string.
	 */
	public static String httpGet(String uri) {
		String responseStr = "";
		try {
			URL url = new URL(uri);
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			InputStream response = connection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response, "UTF-8"));
			String line = br.readLine();
			while (line != null) {
				System.out.println("line=" + line);
				// Lines are joined without separators, so line breaks in the body are lost.
				responseStr += line;
				line = br.readLine(); // next line
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return responseStr;
	}

	public static void main(String[] args) {
		System.out.println("ttt");
	}

}
