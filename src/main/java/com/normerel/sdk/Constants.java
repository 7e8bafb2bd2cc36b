package com.normerel.sdk;

public class Constants {
	public static final boolean DEBUG = true;
	
	public static final String COURSE_MODULE_PREFIX = "course";
	public static final String USTATE_DELIMEIER = ":";
	/**
	 * Written after each word:score entry of the scores sent to the server.
	 */
	public static final String NEWLINE = "$$";
	
	public static final int ENGLISH = 0;
	public static final int CHINESE = 1;
	
}
