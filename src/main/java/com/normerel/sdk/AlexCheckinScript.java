/*
 * Chooses a branch from the current line's "key:first/second" object: the first choice once the
 * status map holds money, else the second.
 */
package com.normerel.sdk;

public class AlexCheckinScript extends MyScript {
	AlexCheckinScript( String iHttpRoot, String iScriptName ) {
		super( iHttpRoot, iScriptName );
		isBase = false;
	}
	
	protected String special7( MyStatus status, MyLine line ) {
		String next="";
		String [] objects=line.getObject().split(":");
		
		String[] choices=objects[1].split("/");
		String money=status.mapGet("money");
		
		if ( money != null ) {
			next=choices[0];
		}
		else {
			next=choices[1];
		}
		return next;
	}	
}
