/*
 * Orders words by descending score, so sortList leaves the highest first; equal scores compare as
 * 0, and since Collections.sort is stable, they keep their order.
 */
package com.normerel.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyWordComparator implements Comparator<MyWord> {
	public static ArrayList<MyWord> sortList(ArrayList<MyWord> organizeList) {
		Collections.sort(organizeList, new MyWordComparator());
		return organizeList;
	}

	public int compare(MyWord a, MyWord b) {
		int val = 0;
		if (a.getScore() < b.getScore()) {
			val = 1;
		} else if (a.getScore() > b.getScore()) {
			val = -1;
		}
		return val;
	}
}
