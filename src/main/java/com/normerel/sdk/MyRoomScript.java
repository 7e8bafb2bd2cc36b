/*
 * Resolves SPECIAL6 answer lines for a room scenario, picking the next step from choices encoded
 * in the line's object as "key:choice0/choice1/...". The key selects one of three checks: a spoken
 * room number compared with the security room, a count of appearance phrases found in the answer,
 * or a landmark test that runs getQualifiedAnswer for left, right and front in turn. Appearance
 * phrases are read once, at construction, from appearances.txt under the inherited script
 * location. getDefaultValue supplies a canned answer per key.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MyRoomScript extends MyScript {
	private static final String BETTY_ROOM = "1508";
	private static final String SECURITY_ROOM = "1501";
	private static final String KEY_ROOM = "room";
    private static final String KEY_APPEARANCE = "appearance";
    private static final String KEY_LANDMARK = "landmark";
	
	/**
	 * Filled only by loadAppearances, and stays empty if the file cannot be read.
	 */
	private ArrayList<String> appearanceList = null;
	
	MyRoomScript(String iHttpRoot, String iScriptName) {
		super(iHttpRoot, iScriptName);
		appearanceList = new ArrayList<String>();
		this.isBase = false;
		
		// Runs after the list is created, since loadAppearances appends to it.
		this.loadAppearances();
	}
	
	private void loadAppearances() {
		try {
			String aFile = scriptRoot + this.scriptPath + "appearances.txt";
			System.out.println("MyRoomScript:" + aFile);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(aFile)
							));
			String line = br.readLine();
			while (line != null) {
				System.out.println(line);
				appearanceList.add(line);
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			// A failure is only printed, keeping whatever lines were read so far; with none, every
			// appearance answer resolves to "no".
			System.out.println("MyRoomScript::loadAppearances(): " + e);
		}
	}

	/**
	 * Need to overwrite this protected function to calculate the return for MYObject.SPECIAL6 type
	 * 
	 * @param status
	 * @param line
	 * @param inStr
	 * @return
	 */
	@Override
	protected String special6(MyStatus status, MyLine line, String inStr) {
		String next = "";
		// objects[1] must exist; the room and landmark checks need at least two choices and the
		// appearance check needs three.
		String[] objects = line.getObject().split(":");
		String key = objects[0];
		String[] choices = objects[1].split("/");

		if (key.equals(MyRoomScript.KEY_ROOM)) {
			String number = MyParser.toNumString(inStr);
			// toNumString turns "one five oh one" into "1501", so a spoken or digit answer naming
			// this room takes choices[1].
			if (number.equals(MyRoomScript.SECURITY_ROOM)) { // Security Guard Room
				next = choices[1];
			} else {
				next = choices[0];
			}
		} else if (key.equals(MyRoomScript.KEY_APPEARANCE)) {
			int cnt = 0;
			for (int i = 0; i < appearanceList.size(); i++) {
				// Phrases are lowercased but inStr is not, so a phrase only hits where inStr
				// already has it in lowercase. Counting stops at 2 because only one hit versus two
				// or more is distinguished.
				if (inStr.indexOf(appearanceList.get(i).toLowerCase()) != -1) {
					System.out.println("Hit " + appearanceList.get(i));
					cnt++;
					if (cnt >= 2) {
						break;
					}
				}
			}
			if (cnt == 0) {
				next = "no";
			} else if (cnt == 1) {
				next = choices[1];
			} else {
				next = choices[2];
			}
		} else if (key.equals(MyRoomScript.KEY_LANDMARK)) {
			String[] left = {"painting", "picture", "drawing"};
			String[] right = {"flower"};
			String[] front = {"stair"};
			
			String leftStr = "left";
			String rightStr = "right";
			String frontStr = "front";
			
			int cnt = 0;
			// Left is tried first, and the other directions only while no match has been found;
			// any single match selects choices[1].
			cnt = this.getQualifiedAnswer(inStr, leftStr, left, rightStr, right, frontStr, front);
			if (cnt == 0) {
				cnt = this.getQualifiedAnswer(inStr, rightStr, right, leftStr, left, frontStr,
						front);
			}
			if (cnt == 0) {
				cnt = this.getQualifiedAnswer(inStr, frontStr, front, leftStr, left, rightStr,
						right);
			}
			if (cnt == 0) {
				next = choices[0];
			} else {
				next = choices[1];
			}
		} else {
			next = "no";
		}
		System.out.println("Return next=" + next);
		return next;
	}
	
	/**
	 * Provide default values
	 *  
	 * @param key
	 * @return
	 */
	@Override
	protected String getDefaultValue(String key) {
		// The room default is the security room, which special6 maps to choices[1]; the landmark
		// default "painting" has no direction word, so it resolves to choices[0].
		if (key.equals(MyRoomScript.KEY_ROOM)) {
			return MyRoomScript.SECURITY_ROOM;
		} else if (key.equals(MyRoomScript.KEY_APPEARANCE)) {
			return "blonde hair blue eyes";
		} else if (key.equals(MyRoomScript.KEY_LANDMARK)) {
			return "painting";
		} else {
			return "";
		}
	}
	
	/**
	 * Returns 1 when k1 and one of its nouns in g1 both appear with neither another direction word
	 * (k2, k3) nor any of their nouns strictly between them, otherwise 0; only the first
	 * occurrence of each word is used. Example: "painting on the left" counts for left, while
	 * "left then right flower painting" fails because "right" sits between "left" and "painting".
	 */
	private int getQualifiedAnswer(String inStr, String k1, String[] g1, String k2, String[] g2, String k3, String[] g3) {
		int result = 0;
		int pK1 = inStr.indexOf(k1);
		if (pK1 == -1) {
			return result;
		}
		
		for (int i = 0; i < g1.length; i++) {
			int pK1Str = inStr.indexOf(g1[i]);
			if (pK1Str != -1) {
				int pK2 = inStr.indexOf(k2);
				if (!this.isInBetween(pK1, pK1Str, pK2)) {
					boolean error = false;
					for (int j = 0; j < g2.length; j++) {
						int pK2Str = inStr.indexOf(g2[j]);
						if (this.isInBetween(pK1, pK1Str, pK2Str)) {
							error = true;
							break;
						}
					}
					if (!error) {
						int pK3 = inStr.indexOf(k3);
						if (!this.isInBetween(pK1, pK1Str, pK3)) {
							error = false;
							for (int j = 0; j < g3.length; j++) {
								int pK3Str = inStr.indexOf(g3[j]);
								if (this.isInBetween(pK1, pK1Str, pK3Str)) {
									error = true;
									break;
								}
							}
							if (!error) {
								// All the tests pass
								result++;
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Strict on both sides and independent of order; since callers pass non-negative first and
	 * second, a missing word's -1 is never between.
	 */
	private boolean isInBetween(int first, int second, int check) {
		if (check > first && check < second || check > second && check < first) {
			return true;
		}
		
		return false;
	}
}
