/*
 * Turns speech-recognizer text into numbers. getAge and getFloor return an int, or -1 when nothing
 * matches, while toNumString and toUSPhoneNumString return digit strings. Both int paths lowercase
 * the text, strip noise substrings and keep only tokens longer than two characters via cleanup.
 * They pass what remains to stringToInt, which reads an optional hundred prefix and then one or
 * two word tokens through getTens, getSingle and get10to19. getFloor also rewrites misheard
 * phrases first and narrows the text to a single floor token with specialFloorTrim. All methods
 * are static and share no state, and main prints getFloor results for sample phrases.
 */
package com.normerel.sdk;

public class MyParser {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Clean up any token with length lower than 3.
	 * 
	 * @param inStr
	 * @return
	 */
	private static String cleanup(String inStr) {
		String result = "";
		// Splitting on a single space yields empty tokens where noise removal left double spaces;
		// their length of 0 drops them along with short words such as "to", so " to  nineteenth
		// for" becomes "nineteenth for".
		String[] tokens = inStr.split(" ");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() > 2) {
				result += tokens[i] + " ";
			}
		}
		// trim removes the space appended after the last kept token; input with no token longer
		// than two characters yields "".
		return result.trim();
	}
    
	/**
	 * Replace the first keyword that needs to be specially handled.
	 * 
	 * @param inStr
	 * @return
	 */
	private static String specialReplacement(String inStr) {
		String[] specials = { "my teen", "turn teeth", "night is", "nice",
				"be violent" };
		String[] replaces = { "nineteen", "twenty", "nineteen", "ninth",
				"eleven" };
		// Only the first entry found in list order is replaced, but String.replace rewrites every
		// occurrence of it. The leading space keeps the replacement a separate token, so "tonight
		// is floor" becomes "to nineteen floor". Matching is case-sensitive, so the caller passes
		// lowercase text.
		for (int i = 0; i < specials.length; i++) {
			if (inStr.contains(specials[i])) {
				inStr = inStr.replace(specials[i], " " + replaces[i]);
				break;
			}
		}
		return inStr;
	}
	
	/**
	 * Check whether a token is a number or number for something in normal English counting.
	 * 
	 * @param inStr
	 * @return
	 */
	private static boolean isNumber(String inStr) {
		// Only exact whole-token matches count, and "for" is listed as a homophone of four, so
		// specialFloorTrim treats it as a number.
		String[] numberStr = { "one", "two", "three", "four", "for", "five",
				"six", "seven", "eight", "nine", "ten", "eleven", "twelve",
				"thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
				"eighteen", "nineteen", "twenty", "first", "second", "third",
				"fourth", "fifth", "sixth", "seventh", "eighth", "ninth",
				"tenth", "eleventh", "twelveth", "thirteenth", "fourteenth",
				"fifteenth", "sixteenth", "seventeenth", "eighteenth",
				"nineteenth", "twentyth", "twenties" };
		for (int i = 0; i < numberStr.length; i++) {
			if (inStr.equals(numberStr[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check whether or not a token is for number four.
	 * 
	 * @param inStr
	 * @return
	 */
	private static boolean isNotFour(String inStr) {
		String[] specials = { "four", "for" };
		for (int i = 0; i < specials.length; i++) {
			if (inStr.equals(specials[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Pick the floor token, skipping a leading "four"/"for" when another number follows it.
	 * 
	 * @param inStr
	 * @return
	 */
	private static String specialFloorTrim(String inStr) {
		// Only the first number token decides the result. A four-like token defers to a following
		// number, so "for eleven" gives "eleven", while "nineteen four" gives "nineteen" because
		// nineteen comes first; a lone or final "four" is kept.
		String[] tokens = inStr.split(" ");
		for (int i = 0; i < tokens.length; i++) {
			if (isNumber(tokens[i])) {
				if (isNotFour(tokens[i])) {
					return tokens[i];
				} else if (tokens.length - 1 == i) {
					return tokens[i];
				} else if (isNumber(tokens[i + 1])) {
					return tokens[i + 1];
				} else {
					return tokens[i];
				}
			}
		}
		// With no listed number token the whole string is returned for stringToInt to judge, e.g.
		// "twentieth", which isNumber lacks but getTens maps to 20.
		return inStr;
	}
	
	/**
	 * Parse the user's speech and return the age.
	 * 
	 * @param inStr
	 * 				the raw user's speech
	 * @return
	 * 			-1 is invalid otherwise valid age
	 */
	public static int getAge(String inStr) {			
	    // "years" precedes "year" so the plural is removed whole instead of leaving a stray "s";
	    // replace removes substrings anywhere, not only whole words.
	    String[] noises = { "i'm", "years", "year", "old", "young", "am"};
	    
		for (int i = 0; i < noises.length; i++) {
		    inStr = inStr.toLowerCase().replace(noises[i], "");
		}
		
		inStr = cleanup(inStr);
		
		return stringToInt(inStr);
	}
	
	/**
	 * Parse the user's speech, filter noise words and return the target floor.
	 * 
	 * @param inStr
	 * @return
	 */
	public static int getFloor(String inStr) {
	    // Misheard phrases are rewritten before noise removal because "my teen" contains the noise
	    // word "my" and would otherwise be broken apart first.
	    inStr = specialReplacement(inStr.toLowerCase());
	    // "meant" is listed before "mean" so the longer word is removed whole; punctuation entries
	    // are stripped the same way as words.
	    String[] noises = { "floor", "flour", "please", "place", "sorry",
	            "meant", "mean", "i'm", "going", "doing", "hum", "am", "the",
	            "like", "my", "glad", "are", "you", "yeah", "want", ",", ".",
	            "?", "!" };
		for (int i = 0; i < noises.length; i++) {
		    inStr = inStr.replace(noises[i], "");
		}
		inStr = cleanup(inStr);
		inStr = specialFloorTrim(inStr);	
		return stringToInt(inStr);
	}
	
	
	/**
	 * Maps a tens word to 20 through 90, with "top" and the twentieth variants counting as 20; any
	 * other token gives -1, which stringToInt treats as no match.
	 */
	private static int getTens(String inStr) {
		int retInt = 0;
		if (inStr.equals("twenty") || inStr.equals("twentieth") || inStr.equals("twenties") || inStr.equals("top") || inStr.equals("twentyth")) {
		    retInt += 20;
		} else if (inStr.equals("thirty")) {
		    retInt += 30;
		} else if (inStr.equals("fourty") || inStr.equals("forty")) {
		    retInt += 40;
		} else if (inStr.equals("fifty")) {
		    retInt += 50;
		} else if (inStr.equals("sixty")) {
		    retInt += 60;
		} else if (inStr.equals("seventy")) {
		    retInt += 70;
		} else if (inStr.equals("eighty")) {
		    retInt += 80;
		} else if (inStr.equals("ninety")) {
		    retInt += 90;
		} else {
		    retInt = -1;
		}
		return retInt;
	}
	
	/**
	 * Maps 1 through 9 from cardinal or ordinal words, plus "for" as 4 and "nice" as 9; -1
	 * otherwise.
	 */
	private static int getSingle(String inStr) {
		int retInt = 0;
		if (inStr.equals("one") || inStr.equals("first")) {
		    retInt = 1;
		} else if (inStr.equals("two") || inStr.equals("second")) {
		    retInt = 2;
		} else if (inStr.equals("three") || inStr.equals("third")) {
		    retInt = 3;
		} else if (inStr.equals("four") || inStr.equals("fourth")
				|| inStr.equals("for")) {
			retInt = 4;
		} else if (inStr.equals("five") || inStr.equals("fifth")) {
		    retInt = 5;
		} else if (inStr.equals("six") || inStr.equals("sixth")) {
		    retInt = 6;
		} else if (inStr.equals("seven") || inStr.equals("seventh")) {
		    retInt = 7;
		} else if (inStr.equals("eight") || inStr.equals("eighth")) {
		    retInt = 8;
		} else if (inStr.equals("nine") || inStr.equals("ninth")
				|| inStr.equals("nice")) {
			retInt = 9;
		} else {
		    retInt = -1;
		}
		return retInt;
	}
	
	/**
	 * Maps 10 through 19 from words and ordinals, plus "never" as 11 and "dirty" as 13; -1
	 * otherwise.
	 */
	public static int get10to19(String inStr) {
		int retInt = 0;
		if (inStr.equals("ten") || inStr.equals("tenth")) {
		    retInt = 10;
		} else if (inStr.equals("eleven") || inStr.equals("eleventh")
				|| inStr.equals("never")) {
			retInt = 11;
		} else if (inStr.equals("twelve") || inStr.equals("twelveth")) {
		    retInt = 12;
		} else if (inStr.equals("thirteen") || inStr.equals("thirteenth")
				|| inStr.equals("dirty")) {
			retInt = 13;
		} else if (inStr.equals("fourteen") || inStr.equals("fourteenth")) {
		    retInt = 14;
		} else if (inStr.equals("fifteen") || inStr.equals("fifteenth")) {
		    retInt = 15;
		} else if (inStr.equals("sixteen") || inStr.equals("sixteenth")) {
		    retInt = 16;
		} else if (inStr.equals("seventeen") || inStr.equals("seventeenth")) {
		    retInt = 17;
		} else if (inStr.equals("eighteen") || inStr.equals("eighteenth")) {
		    retInt = 18;
		} else if (inStr.equals("nineteen") || inStr.equals("nineteenth")) {
		    retInt = 19;
		} else {
		    retInt = -1;
		}
		return retInt;
	}
	
	/**
	 * Accepts an optional hundred prefix worth 100 and an optional "and ", then either one token
	 * (tried as tens, single, then teen) or two tokens read as tens plus single; anything else
	 * gives -1. Example: "one hundred and twenty three" gives 100 + 20 + 3 = 123, while "twenty
	 * nineteen" fails because a teen is not a valid second token.
	 */
	public static int stringToInt(String inStr) {
		int retInt = 0;
		// Both prefixes include their trailing space, so a bare "hundred" with nothing after stays
		// a single unmatched token and yields -1.
		String oneHundred = "one hundred ";
		String hundred = "hundred ";
		if (inStr.startsWith(oneHundred)) {
			retInt += 100;
			inStr = inStr.substring(oneHundred.length());
		} else if (inStr.startsWith(hundred)) {
			retInt += 100;
			inStr = inStr.substring(hundred.length());
		}
		if (inStr.startsWith("and ")) {
		    inStr = inStr.substring(4);
		}
		// Empty input splits into one empty token that no lookup matches, so the result is -1.
		String[] tokens = inStr.split(" ");
		int tens, single;
		if (tokens.length == 2) {
			tens = getTens(tokens[0]);
			if (tens == -1) {
				return -1;
			} else {
				retInt += tens;
			}
			single = getSingle(tokens[1]);
			if (single == -1) {
				return -1;
			} else {
				retInt += single;
			}
		} else if (tokens.length == 1) {
			int last = getTens(tokens[0]);
			if (last == -1) {
				last = getSingle(tokens[0]);
				if (last == -1) {
					last = get10to19(tokens[0]);
					if (last == -1) {
						return -1;
					}
				}
			}
			if (last == -1) {
				return -1;
			} else {
				retInt += last;
			}
		} else {
			return -1;
		}
		return retInt;
	}

	/**
	 * Convert a spoken phone number to a string of phone numbers.
	 * 
	 * @param inStr
	 * @return
	 */
	public static String toUSPhoneNumString(String inStr) {
		// Any string Long.parseLong accepts is returned as-is; otherwise the text must be exactly
		// ten space-separated digit words, else "" is returned.
		try {
			Long.parseLong(inStr);
			return inStr;
		} catch (Exception e) {
			String result = "";
			inStr = inStr.trim().toLowerCase();
			String[] tokens = inStr.split(" ");
			if (tokens.length != 10) {
				return result;
			}
			for (int i = 0; i < tokens.length; i++) {
				// "o", "oh" and "or" are all heard as zero.
				if (tokens[i].equals("zero") || tokens[i].equals("o")
						|| tokens[i].equals("oh") || tokens[i].equals("or")) {
					result += "0";
				} else if (tokens[i].equals("one")) {
					result += "1";
				} else if (tokens[i].equals("two")) {
					result += "2";
				} else if (tokens[i].equals("three")) {
					result += "3";
				} else if (tokens[i].equals("four")) {
					result += "4";
				} else if (tokens[i].equals("five")) {
					result += "5";
				} else if (tokens[i].equals("six")) {
					result += "6";
				} else if (tokens[i].equals("seven")) {
					result += "7";
				} else if (tokens[i].equals("eight")) {
					result += "8";
				} else if (tokens[i].equals("nine")) {
					result += "9";
				} else {
					// An unknown word stops conversion and returns only the digits gathered before
					// it, so the result can be shorter than ten characters.
					return result;
				}
			}
			return result;
		}
	}

	/**
	 * Convert a spoken room number to a string of numbers.
	 * 
	 * @param inStr
	 * @return
	 */
	public static String toNumString(String inStr) {
		// Unlike the phone variant, any number of tokens is accepted, and input Integer.parseInt
		// accepts is returned unchanged. Example: "one five oh one" gives "1501".
		try {
			Integer.parseInt(inStr);
			return inStr;
		} catch (Exception e) {
			String result = "";
			inStr = inStr.trim().toLowerCase();
			// Splitting on single spaces turns a double space into an empty token, which hits the
			// unknown-word branch and ends conversion there.
			String[] tokens = inStr.split(" ");
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].equals("zero") || tokens[i].equals("o")
						|| tokens[i].equals("oh") || tokens[i].equals("or")) {
					result += "0";
				} else if (tokens[i].equals("one")) {
					result += "1";
				} else if (tokens[i].equals("two")) {
					result += "2";
				} else if (tokens[i].equals("three")) {
					result += "3";
				} else if (tokens[i].equals("four")) {
					result += "4";
				} else if (tokens[i].equals("five")) {
					result += "5";
				} else if (tokens[i].equals("six")) {
					result += "6";
				} else if (tokens[i].equals("seven")) {
					result += "7";
				} else if (tokens[i].equals("eight")) {
					result += "8";
				} else if (tokens[i].equals("nine")) {
					result += "9";
				} else {
					return result;
				}
			}
			return result;
		}
	}    
	    
	/**
	 * Prints each sample phrase followed by the floor getFloor extracts, or -1 when it finds none.
	 */
	public static void main(String[] args) {
		String floorMsgs[] = { "I\'m going to the nineteenth for.",
				"I\'m like i\'m going to my teen floor.",
				"The top floor", "Turn teeth floor", "Twenties",
				"Twentieth flour", "The top floor",
				"They nineteenth floor", "I\'m going tonight is floor.",
				"I am going to nineteen four four.",
				"I am going to nineteen four.",
				"Yeah, yeah i\'m going to, eleven.",
				"I am going to nineteen for four.",
				"I am going to nineteen four for.", "Nice for",
				"The ninth floor", "Ten four",
				"I want to go to the tenth floor", "take four floor",
				"I\'m going to be late for eleven",
				"I\'m going to the eleventh for eleven",
				"I\'m going to be violent for delivery", "Hello",
				"Are you doing to the second floor i\'m going to the eleventh floor",
				"Entail",
				"Are you going to the twentieth floor",
				"Dirty floor", "Never",
				"How", "I\'m going to the eleventh for eleven",
				"I\'m going to i\'m going to the eleventh for eleven",
				"I\'m glad to the eleventh floor",
				"five six seven eight nine"};
		for (int i = 0; i < floorMsgs.length; i++) {
			System.out.println(floorMsgs[i] + ":");
			System.out.println("--->" + MyParser.getFloor(floorMsgs[i]) + "\n");
		}
	}
}
