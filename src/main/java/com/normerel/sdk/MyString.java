package com.normerel.sdk;

import rita.RiTa;

public class MyString {
	/**
	 * Edit distance where insert, delete and substitute each cost 1. Only two rows are kept
	 * instead of the full matrix, so memory grows with b_len alone. A null argument throws. E.g.
	 * "oval" vs "over" is 2 and "test" vs "te2st" is 1.
	 */
	public static int LevenshteinDistance(String a, String b) {
		if (a.equals(b))
			return 0;
		final int a_len = a.length();
		final int b_len = b.length();
		// With one side empty the distance is the other's length. These early returns also mean
		// the loop below runs at least once, so v1 holds the last row when it is returned.
		if (a_len == 0) return b_len;
		if (b_len == 0) return a_len;
	
		int[] v0 = new int[b_len + 1];
		int[] v1 = new int[b_len + 1];

		// initialize v0 (the previous row of distances)
		// this row is A[0][i]: edit distance for an empty s
		// the distance is just the number of characters to delete from t
		for (int i = 0; i < v0.length; i++)
			v0[i] = i;

		for (int i = 0; i < a_len; i++) {
			// calculate v1 (current row distances) from the previous row v0
			// first element of v1 is A[i+1][0]
			// edit distance is delete (i+1) chars from s to match empty t
			v1[0] = i + 1;

			// use formula to fill in the rest of the row
			for (int j = 0; j < b_len; j++)
				v1[j + 1] = Integer.min(Integer.min(v1[j] + 1, v0[j + 1] + 1), v0[j] + ((a.charAt(i) == b.charAt(j)) ? 0 : 1));
	
			// copy v1 (current row) to v0 (previous row) for next iteration
			for (int j = 0; j < v0.length; j++)
				v0[j] = v1[j];
		}
	
		return v1[b_len];
	}
	
	/**
	 * Similarity in [0, 1] derived from the edit distance d: 1 for equal strings and 0 if either
	 * is empty. It is not symmetric: ("test", "test1") gives (4-1)/4 = 0.75, while ("test2",
	 * "test") gives (5-1)/5 = 0.8.
	 */
	public static float perByLevenshteinDistance(String a, String b) {
		if (a.equals(b))
			return 1;
		final int a_len = a.length();
		final int b_len = b.length();
		if (a_len == 0) return 0;
		if (b_len == 0) return 0;
	
		int[] v0 = new int[b_len + 1];
		int[] v1 = new int[b_len + 1];

		// initialize v0 (the previous row of distances)
		// this row is A[0][i]: edit distance for an empty s
		// the distance is just the number of characters to delete from t
		for (int i = 0; i < v0.length; i++)
			v0[i] = i;

		for (int i = 0; i < a_len; i++) {
			// calculate v1 (current row distances) from the previous row v0
			// first element of v1 is A[i+1][0]
			// edit distance is delete (i+1) chars from s to match empty t
			v1[0] = i + 1;

			// use formula to fill in the rest of the row
			for (int j = 0; j < b_len; j++)
				v1[j + 1] = Integer.min(Integer.min(v1[j] + 1, v0[j + 1] + 1), v0[j] + ((a.charAt(i) == b.charAt(j)) ? 0 : 1));
	
			// copy v1 (current row) to v0 (previous row) for next iteration
			for (int j = 0; j < v0.length; j++)
				v0[j] = v1[j];
		}
		
		// d can exceed a_len only when b is longer, and d is never more than the longer length, so
		// the b_len branch stays >= 0. E.g. "ab" vs "xyz": d = 3, result (3-3)/3 = 0. The float
		// cast comes before the division, so the result is not truncated to an integer.
		if (v1[b_len] <= a_len)
			return (float)(a_len-v1[b_len])/a_len;
		else
			return (float)(b_len-v1[b_len])/b_len;
	}

	/**
	 * Same scoring as perByLevenshteinDistance but on RiTa phoneme strings, so words spelled
	 * differently but with equal phonemes score 1.
	 */
	public static float perRiTaByLevenshteinDistance(String a, String b) {
		// Hyphens are removed so they are not counted as characters in the distance.
		String ap = RiTa.phones(a).replaceAll("-", "");
		String bp = RiTa.phones(b).replaceAll("-", "");
		
		if (ap.equals(bp))
			return 1;
		final int a_len = ap.length();
		final int b_len = bp.length();
		// An input that yields no phonemes scores 0.
		if (a_len == 0) return 0;
		if (b_len == 0) return 0;
	
		int[] v0 = new int[b_len + 1];
		int[] v1 = new int[b_len + 1];

		// initialize v0 (the previous row of distances)
		// this row is A[0][i]: edit distance for an empty s
		// the distance is just the number of characters to delete from t
		for (int i = 0; i < v0.length; i++)
			v0[i] = i;

		for (int i = 0; i < a_len; i++) {
			// calculate v1 (current row distances) from the previous row v0
			// first element of v1 is A[i+1][0]
			// edit distance is delete (i+1) chars from s to match empty t
			v1[0] = i + 1;

			// use formula to fill in the rest of the row
			for (int j = 0; j < b_len; j++)
				v1[j + 1] = Integer.min(Integer.min(v1[j] + 1, v0[j + 1] + 1), v0[j] + ((ap.charAt(i) == bp.charAt(j)) ? 0 : 1));
	
			// copy v1 (current row) to v0 (previous row) for next iteration
			for (int j = 0; j < v0.length; j++)
				v0[j] = v1[j];
		}
		
		if (v1[b_len] <= a_len)
			return (float)(a_len-v1[b_len])/a_len;
		else
			return (float)(b_len-v1[b_len])/b_len;
	}

	/**
	 * The result is discarded; the lookup is made only for its side effect, ahead of real
	 * comparisons.
	 */
	public static void loadRiTaLexicon() {
		RiTa.phones("love");
	}
	
	/**
	 * Splits at the last occurrence of delimiter and returns one element if it is absent,
	 * otherwise two. Earlier delimiters stay in the first part: "a$$b$$c" with "$$" gives ["a$$b",
	 * "c"]. An empty delimiter matches at the end, giving [inStr, ""]. Callers must check the
	 * length before reading index 1.
	 */
	public static String[] mySplit(String inStr, String delimiter) {
		String[] result = null;

		int index = inStr.lastIndexOf(delimiter);
		if (index == -1) {
			result = new String[1];
			result[0] = inStr;
		}
		else {
			result = new String[2];
			result[0] = inStr.substring(0, index);
			result[1] = inStr.substring(index+delimiter.length());
		}
		return result;
	}
	
	/**
	 * Hands a value back through out[0], so out needs at least one element.
	 */
	public static boolean test(String in, String[] out) {
		out[0] = in;
		return true;
	}
	
	public static void main(String[] args) {
		System.out.println(LevenshteinDistance("test", "test"));
		System.out.println(LevenshteinDistance("test", "test1"));
		System.out.println(LevenshteinDistance("test2", "test"));
		System.out.println(LevenshteinDistance("test", "te2st"));
		System.out.println(LevenshteinDistance("oval", "over"));
		
		System.out.println(perByLevenshteinDistance("test", "test"));
		System.out.println(perByLevenshteinDistance("test", "test1"));
		System.out.println(perByLevenshteinDistance("test2", "test"));
		System.out.println(perByLevenshteinDistance("test", "te2st"));
		System.out.println(perByLevenshteinDistance("oval", "over"));

		System.out.println("------------------------------------");
		System.out.println(perByLevenshteinDistance("blue", "brew"));
		System.out.println(perByLevenshteinDistance("blue", "blew"));
		System.out.println(perByLevenshteinDistance("brewry", "for away"));
		System.out.println(perByLevenshteinDistance("do not", "don't"));
		System.out.println(perByLevenshteinDistance("flower", "flour"));
		System.out.println(perByLevenshteinDistance("four", "for"));
		System.out.println(perByLevenshteinDistance("turn right", "turn left"));
		System.out.println(perByLevenshteinDistance("go back", "go straight"));
		
		System.out.println("------------------------------------");
		System.out.println(perRiTaByLevenshteinDistance("blue", "brew"));
		System.out.println(perRiTaByLevenshteinDistance("blue", "blew"));
		System.out.println(perRiTaByLevenshteinDistance("brewry", "for away"));
		System.out.println(perRiTaByLevenshteinDistance("for away", "brewry"));
		System.out.println(perRiTaByLevenshteinDistance("do not", "don't"));
		System.out.println(perRiTaByLevenshteinDistance("flower", "flour"));
		System.out.println(perRiTaByLevenshteinDistance("four", "for"));
		System.out.println(perRiTaByLevenshteinDistance("MIT", "M I T"));
		System.out.println(perRiTaByLevenshteinDistance("UCLA", "U C L A"));
		System.out.println(perRiTaByLevenshteinDistance("juan", "huan"));
		System.out.println(perRiTaByLevenshteinDistance("bomar", "bonmar"));
		System.out.println(perRiTaByLevenshteinDistance("threshold", "bonmar"));		
		System.out.println(perRiTaByLevenshteinDistance("turn right", "turn left"));
		System.out.println(perRiTaByLevenshteinDistance("go back", "go straight"));

		
		// Test for String array as output
		String[] out = new String[1];
		test("ttt", out);
		System.out.println(out[0]);
		out[0] = "ttt2";
		System.out.println(out[0]);
		
		// Test for mySplit
		String twoDelimiters = "ahahi$$小明$$qwertyuiop";
		System.out.println(mySplit(twoDelimiters, "$$")[0]);
		System.out.println(mySplit(twoDelimiters, "$$")[1]);

		String noDelimiter = "ahahi小明qwertyuiop";
		System.out.println(mySplit(noDelimiter, "$$")[0]);

		System.out.println(mySplit(twoDelimiters, "$$").length);

	}
}
