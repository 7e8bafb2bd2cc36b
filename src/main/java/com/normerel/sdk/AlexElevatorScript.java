/*
 * Picks the branch for spoken elevator input. special6 reads a "key:first/second" object from the
 * line. It compares a spoken floor with TOP_FLOOR, or a spoken phone number with TEL, and returns
 * the choice. It returns "no" when no floor is parsed or the key is unknown.
 */
package com.normerel.sdk;

public class AlexElevatorScript extends MyElevatorScript {
	AlexElevatorScript( String iHttpRoot, String iScriptName ) {
		super( iHttpRoot, iScriptName );
		TEL = "5555550100";
	}
	
	protected String special6( MyStatus status, MyLine line, String inStr ) {
		String next="";
		String [] objects=line.getObject().split(":");
		String key=objects[0];
		String[] choices=objects[1].split("/");
		
		if ( key.equals(KEY_FLOOR) ) { // elevator
			int floor = MyParser.getFloor( inStr );				
			System.out.println( "floor=" + floor );
			// Only -1 counts as no floor; any other value, negative ones included, is stored and
			// compared with TOP_FLOOR.
			if ( floor != -1 ) {
				status.mapPut( key, floor+"" );			
				
				if ( floor <= TOP_FLOOR ) 		
					next=choices[0];
				else
					next=choices[1];
			}
			else
				next="no";
		} else if ( key.equals(KEY_NUMBER) ) { // telephone
			String number = MyParser.toUSPhoneNumString( inStr );
			
			System.out.println("inStr="+inStr+":TEL="+TEL);
			if ( number.equals(TEL) ) {
				next=choices[0];
			}
			else {
				next=choices[1];
			}
			System.out.println("Tel. next=" + next);
		}
		else
			next = "no";
		
		return next;
	}
}
