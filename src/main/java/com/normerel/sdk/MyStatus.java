/*
 * Holds one user's game session: collected answers keyed by string, spoken sentences, a mistake
 * log, per-question default use, score, and the last request and output. calcPts scores each
 * question, and clearMap closes a script by computing the final score, uploading score and
 * transcript through ScriptSDK.httpGet, and resetting the counters. recordUserError uploads the
 * mistake log with former and correctResult, then clears it. init resets only the request, output,
 * former, end and correctResult fields, leaving the map, score and role to clearMap or the
 * setters.
 */
package com.normerel.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyStatus {
	public static final String ERROR_FILE_SUFFIX = "_errors";
	public static final String ERROR_DELIMITER = ":";

	private static final int MAX_POINTS = 10;
	private static final int MAX_QUESTIONS_NUM = 10;

	protected HashMap<String, String> map_obtain = new HashMap<String, String>();
	protected String userName;
	protected ArrayList<String> sentenceList = new ArrayList<String>();
	protected int mistakeCnt = 0;
	protected String mistakeStr = "";
	/**
	 * -1 means no default has been used on the current question; calcPts and clearMap put it back
	 * to -1.
	 */
	protected int defaultCnt = -1;
	protected int finalPts = 0;
	protected int qNum = 0;

	private int role = 0;
	private String lastRequestSN = "";
	private ArrayList<String> lastOutput = new ArrayList<String>();
	private String former = "0";
	private String end = "0";
	private int startingTime = 0;

	private String correctResult = "*";
	
	MyStatus(String user) {
		userName = user;
		init();
	}
		
	public void setUserName(String user) {
		userName = user;
	}

	public void incMistake(String inStr) {
		mistakeCnt++;
		// Each mistake is bracketed and appended, so "ten" then "two" gives "[ten][two]".
		mistakeStr = mistakeStr + "[" + inStr + "]";
	}
	
	public void clearMistake() {
		mistakeCnt = 0;
		mistakeStr = "";
	}
	
	public int getMistakeCnt() {
		return mistakeCnt;
	}
	
	public int getFinalPts() {
		return finalPts;
	}
	
	public String getMistakeStr() {
		return mistakeStr;
	}
	
	public void incDefaultCnt() {
		defaultCnt++;
	}
	
	public int calcPts() {
		// Example: with two defaults used defaultCnt is 1, so the question earns 10 - 2 = 8
		// points; with none it earns the full 10.
		int tmpPts = MyStatus.MAX_POINTS - (defaultCnt + 1);
		finalPts += tmpPts;
		qNum++;
		
		System.out.println("--------->Pts=" + tmpPts + ", TotalPts=" + finalPts);
		
		clearDefaultCnt();
		
		return finalPts;
	}
	
	public int calcFinalPts(int passed) {
		if (passed == 0) {
			finalPts = 0;
		} else {
			// Questions not reached are credited at full points: qNum 7 and finalPts 65 give 65 +
			// 3 * 10 = 95. A fail (0) wipes the score instead.
			finalPts += (MyStatus.MAX_QUESTIONS_NUM - qNum) * MyStatus.MAX_POINTS;
		}
		
		System.out.println("--------->FinalPts=" + finalPts);
		return finalPts;
	}
		
	private void clearDefaultCnt() {
		defaultCnt = -1;
	}
	
	public int getDefaultCnt() {
		return defaultCnt;
	}
	
	public void setStartingTime() {
		this.startingTime = (int) System.currentTimeMillis();
	}
	
	private int getPlayTime() {
		// Both times are truncated to int the same way, so the difference still gives elapsed
		// milliseconds while under about 24 days; it is only meaningful after setStartingTime.
		return ((int) System.currentTimeMillis() - this.startingTime) / 1000;
	}
	
	public void restart(String script) {
		// Ends the current script as failed: clearMap with 0 zeroes the score and still uploads
		// the transcript.
		init();
		clearMap(script, 0);
	}
	
	public void init() {
		lastRequestSN = "";
		clearLastOutput();
		
		former = "0";
		end = "0";
		
		correctResult = "*";
	}
	
	public void mapPut(String key, String obj) {
		map_obtain.put(key, obj);
	}
	
	public String mapGet(String key) {
		return map_obtain.get(key);
	}
	
	public void recordSentence(String inStr) {
		sentenceList.add(inStr);
	}
	
	public void recordUserData(String script, int passed) {
		int duration = this.getPlayTime();
		String content = null;
		 
		if (passed == 1) {
			// The score record is sent only on a pass; its fields are ":"-separated and "$$" ends
			// each record.
			content = script + ":" + passed + ":" + finalPts + ":" + duration + "$$";
			String url = ScriptSDK.HTTP_SERVER + "nn=" + encodeParam(userName) + "&act=0&scr=" + encodeParam(script) + "&con=" + encodeParam(content) + "&pts=" + finalPts;
			System.out.println(ScriptSDK.httpGet(url));
		}
		
		// The transcript is sent whether or not the script passed, and sentenceList is emptied so
		// the next script starts fresh.
		content = script + " - " + new Date().toString() + "$$";
		for (int i = 0; i < sentenceList.size(); i++) {
			content += "  " + sentenceList.get(i) + "$$";
		}
		sentenceList.clear();
		String url = ScriptSDK.HTTP_SERVER + "nn=" + encodeParam(userName) + "&act=1&sen=" + encodeParam(content);
		System.out.println(ScriptSDK.httpGet(url));
	}
	
	public void recordUserError(String scriptName) {
		// Fields are the script name, former, the bracketed mistake log and the expected answer,
		// joined by ERROR_DELIMITER.
		String tmpContent = scriptName + MyStatus.ERROR_DELIMITER + former
				+ MyStatus.ERROR_DELIMITER + mistakeStr
				+ MyStatus.ERROR_DELIMITER + correctResult + "$$";
		String url = ScriptSDK.HTTP_SERVER + "nn="
				+ encodeParam(userName) + "&act=2&err=" + encodeParam(tmpContent);
		System.out.println(ScriptSDK.httpGet(url));
		
		clearMistake();
	}
	
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null into "null" before encoding; UTF-8 is always supported,
			// so the catch only satisfies the checked exception.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setCorrectResult(String correctResult) {
		this.correctResult = correctResult;
	}
	
	public int clearMap(String script, int passed) {
		map_obtain.clear();
		// calcFinalPts must run before recordUserData, which reads finalPts for the upload; score
		// and question count are zeroed only afterwards, so the returned value is the score before
		// that reset.
		int pts = this.calcFinalPts(passed);
		this.recordUserData(script, passed);
		clearDefaultCnt();
		finalPts = 0;
		qNum = 0;
		
		return pts;
	}

	public int getRole() {
		return role;
	}
	
	public void setRole(int iRole) {
		role = iRole;
	}
	
	public String getLastRequestSN() {
		return lastRequestSN;
	}
	
	public void setLastRequestSN(String iRequestSN) {
		// setLastOutput keeps the caller's list itself, so clearing here also empties that list
		// object.
		clearLastOutput();
		lastRequestSN = iRequestSN;
	}
	
	public ArrayList<String> getLastOutput() {
		return lastOutput;
	}
	
	public void setLastOutput(ArrayList<String> output) {
		lastOutput = output;
		System.out.println(output.toString());
	}
	
	private void clearLastOutput() {
		lastOutput.clear();
	}
	
	public String getFormer() {
		return former;
	}
	
	public void setFormer(String iFormer) {
		former = iFormer;
	}
	
	public String getEnd() {
		return end;
	}
	
	public void setEnd(String iEnd) {
		end = iEnd;
	}
}
