/*
 * Holds a word's two names and a score; calculateScore adds a delta and clamps the result to
 * 0–100, while setScore stores any value unclamped.
 */
package com.normerel.sdk;

public class MyWord {
	private String	eName;
	private String	cName;
	private int		score;
	
	MyWord (String eName, String cName, int val) {
		this.eName = eName;
		this.cName = cName;
		score = val;
	}
	
	public String getEName() {
		return eName;
	}

	public String getCName() {
		return cName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int val) {
		score = val;
	}

	public void calculateScore(int val) {
		score += val;
		if (score > 100)
			score = 100;
		else if (score < 0)
			score = 0;
	}
}
