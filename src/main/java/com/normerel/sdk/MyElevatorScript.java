/*
 * Supplies elevator-specific branching for a MyScript. special6 reads the caller's input for a
 * line whose object has the form key:choiceA/choiceB, picks the next step, and stores a parsed
 * floor in the status map. special7 then branches on that stored floor. getDefaultValue gives
 * fallback input per key. "no" is returned whenever the key, the parse or the choice count is not
 * handled.
 */
package com.normerel.sdk;

import java.util.HashMap;

public class MyElevatorScript extends MyScript {

	protected static final int TOP_FLOOR = 20;
	protected static final int HER_FLOOR = 15;
	protected static       String TEL = "2125550147";
	
	/**
	 * Keys that may appear before the colon in a line object. KEY_FLOOR is also the status map key
	 * that special6 writes and special7 reads.
	 */
	protected static final String KEY_FLOOR    = "floor";
	protected static final String KEY_NUMBER   = "number";

	private static final int LOW_FLOOR = 5;

	MyElevatorScript(String iHttpRoot, String iScriptName) {
		super(iHttpRoot, iScriptName);
		isBase = false;
	}

	@Override
	protected String special6(MyStatus status, MyLine line, String inStr) {
		String next = "";
	    String[] objects  = line.getObject().split(":");
	    String key        = objects[0];
	    String[] choices  = objects[1].split("/");
	    if (key.equals(KEY_FLOOR)) {
	    	int floor = MyParser.getFloor(inStr);
	   	    System.out.println("floor="+floor);
	    	// getFloor gives -1 when no floor is found; then nothing is stored and the result is
	    	// "no". Otherwise floor 12 picks choices[0], since it is 20 or below, and 25 picks
	    	// choices[1].
	    	if (floor != -1) {
	    		status.mapPut(key, floor+"");
	    		if (floor <= TOP_FLOOR){
			    	next = choices[0];
			    } else {
			    	next = choices[1];
			    }
	    	} else {
	    		next = "no";
	    	}
	    } else if (key.equals(KEY_NUMBER)) {
	    	String number = MyParser.toUSPhoneNumString(inStr);
	    	System.out.println("inStr="+inStr+":TEL="+TEL);
	    	// A match with TEL after normalizing the input picks the second choice; any other
	    	// number picks the first.
	    	if (number.equals(TEL)) {
	    		next = choices[1];
	    	} else {
	    		next = choices[0];
	    	}
	   	    System.out.println("Tel. next="+next);
	    } else {
	    	next = "no";
	    }
	    return next;
	}

	@Override
	protected String special7(MyStatus status, MyLine line) {
		String next = "";
	    String[] objects = line.getObject().split(":");
	    String[] choices  = objects[1].split("/");
	    // Relies on special6 having stored the floor under KEY_FLOOR. A non-numeric value makes
	    // parseInt throw.
	    int floor = Integer.parseInt(status.mapGet(KEY_FLOOR));
	    // Two choices split at LOW_FLOOR: floor 4 gives choices[0] and 5 gives choices[1]. Three
	    // choices split around HER_FLOOR, so floors 14, 15 and 16 give choices 0, 1 and 2.
	    if (choices.length == 2) {
		    if (floor < LOW_FLOOR) {
		    	next = choices[0];
		    } else {
		    	next = choices[1];
		    }
	    } else if (choices.length == 3) {
		    if (floor < HER_FLOOR) {
		    	next = choices[0];
		    } else if (floor == HER_FLOOR) {
		    	next = choices[1];
		    } else {
		    	next = choices[2];
		    }	    	
	    } else {
	    	next = "no";
	    }
	    return next;
	}
	
	@Override
	protected String getDefaultValue(String key) {
		System.out.println("MyElevatorScript::getDefaultValue");
		if (key.equals(KEY_FLOOR)) {
			return "fifteen";
		} else if (key.equals(KEY_NUMBER)) {
			return TEL;
		} else {
			return "";
		}
	}

	public static void main(String[] args) {
		// A second put on the same key replaces the first, so this prints 15.
		HashMap<String, String> map = new HashMap<String, String>();
	    map.put(KEY_FLOOR, "10");
	    map.put(KEY_FLOOR, "15");
	    System.out.println(map.get(KEY_FLOOR));
	}
}
