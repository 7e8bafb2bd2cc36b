/*
 * Read-only holder pairing a name with a key list and an exact key, with getters visible only
 * within the package.
 */
package com.normerel.sdk;

public class MyWordPair {
	private String cName;
	private String keyList;
	private String exactKey;
	
	MyWordPair(String name, String keys, String exactK) {
		cName = name;
		keyList = keys;
		exactKey = exactK;
	}
	
	String getCName() {
		return cName;
	}
	
	String getKeyList() {
		return keyList;
	}
	
	String getExactKey() {
		return exactKey;
	}
}
