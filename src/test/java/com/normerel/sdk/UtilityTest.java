/*
 * Pins the rules of the text, number, file and sort helpers that the scripts use, one group per
 * test: parsing spoken floors, ages, numbers and digits; edit distance and the similarity scores
 * built on it; splitting, encoding and decoding; rewriting score and state files; and ranking
 * words. The folder is per test, because @TempDir is on an instance field here.
 */
package com.normerel.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the utilities the scripts rest on.
 */
class UtilityTest {
	@TempDir
	Path dir;

	@Test
	void getFloorReadsSpecialWordsAndSkipsNoise() {
		// Misheard floor words are expected to read as numbers: "teen" gives 19, "teeth" and "top"
		// give 20.
		assertEquals(19, MyParser.getFloor("I'm like i'm going to my teen floor."));
		assertEquals(20, MyParser.getFloor("Turn teeth floor"));
		assertEquals(20, MyParser.getFloor("The top floor"));
		assertEquals(9, MyParser.getFloor("Nice for"));
		// The trailing "four" is not added to nineteen, so the result is 19, not 23.
		assertEquals(19, MyParser.getFloor("I am going to nineteen four."));
		assertEquals(11, MyParser.getFloor("Yeah, yeah i'm going to, eleven."));
		// Text with no floor word gives -1.
		assertEquals(-1, MyParser.getFloor("Hello"));
	}

	@Test
	void getAgeDropsTheNoiseWords() {
		assertEquals(31, MyParser.getAge("I'm thirty one years old"));
		assertEquals(-1, MyParser.getAge("I am old"));
	}

	@Test
	void stringToIntReadsHundredsTensAndTeens() {
		assertEquals(122, MyParser.stringToInt("one hundred twenty two"));
		assertEquals(105, MyParser.stringToInt("hundred and five"));
		// A sound-alike of a tens word is expected to read as 13.
		assertEquals(13, MyParser.stringToInt("dirty"));
		// A teen after a tens word and a run of single digits are both rejected with -1.
		assertEquals(-1, MyParser.stringToInt("twenty eleven"));
		assertEquals(-1, MyParser.stringToInt("one two three"));
	}

	@Test
	void spokenDigitsBecomeNumberStrings() {
		assertEquals("5555550100", MyParser.toUSPhoneNumString("five five five five five five oh one zero o"));
		assertEquals("5555550100", MyParser.toUSPhoneNumString("5555550100"));
		// Fewer than ten spoken digits give an empty string.
		assertEquals("", MyParser.toUSPhoneNumString("five five five"));
		// A word that is not a digit stops the reading, so only the two digits before "x" are
		// returned.
		assertEquals("55", MyParser.toUSPhoneNumString("five five x five five five oh one oh oh"));
		assertEquals("1501", MyParser.toNumString("one five oh one"));
		assertEquals("1501", MyParser.toNumString("1501"));
		// toNumString keeps the digits before a word that is not a digit, so "one room" gives "1".
		assertEquals("1", MyParser.toNumString("one room"));
	}

	@Test
	void distances() {
		assertEquals(2, MyString.LevenshteinDistance("oval", "over"));
		assertEquals(1, MyString.LevenshteinDistance("test", "te2st"));
		assertEquals(3, MyString.LevenshteinDistance("", "abc"));
		// The scores fit 1 − distance ÷ length of the first string, floored at zero: for "test"
		// against "test1" this is 1 − 1/4 = 0.75, for "test2" against "test" 1 − 1/5 = 0.8, and
		// for "ab" against "xyz" it drops below zero, giving 0.
		assertEquals(0.75f, MyString.perByLevenshteinDistance("test", "test1"));
		assertEquals(0.8f, MyString.perByLevenshteinDistance("test2", "test"));
		assertEquals(0f, MyString.perByLevenshteinDistance("ab", "xyz"));
		assertEquals(0f, MyString.perByLevenshteinDistance("", "xyz"));
	}

	@Test
	void wordsThatSoundAlikeScoreHigh() {
		// Words that sound the same score 1 even though their spellings differ.
		assertEquals(1f, MyString.perRiTaByLevenshteinDistance("blue", "blew"));
		assertEquals(0.75f, MyString.perRiTaByLevenshteinDistance("blue", "brew"), 0.01f);
		assertEquals(0f, MyString.perRiTaByLevenshteinDistance("", "brew"));
	}

	@Test
	void mySplitSplitsAtTheLastDelimiter() {
		// Only the last "$$" splits, so the earlier one stays in the first part; with no delimiter
		// the result is a single part.
		assertArrayEquals(new String[] { "a$$b", "c" }, MyString.mySplit("a$$b$$c", "$$"));
		assertArrayEquals(new String[] { "abc" }, MyString.mySplit("abc", "$$"));
	}

	@Test
	void codersRoundTrip() {
		// Chinese characters and "$$" must both survive the round trip through each coder.
		String text = "王小明$$oAbCdEfGhIjKlMnOpQrStUvWxYz0";
		assertEquals(text, MyCoder.decode(MyCoder.encode(text)));
		assertEquals(text, MyCoder.decodeOld(MyCoder.encodeOld(text)));
		assertEquals(null, MyCoder.encodeOld(null));
	}

	@Test
	void replaceInFileReplacesTheNamedLine() throws Exception {
		String file = dir.resolve("states").toString();
		// A missing file is created holding just the new line.
		MyFile.replaceInFile(file, "alex_opening", "alex_opening:1:50:100");
		assertEquals(List.of("alex_opening:1:50:100"), Files.readAllLines(Path.of(file)));
		Files.writeString(Path.of(file), "alex_opening:1:50:100\nkid_zoo:1:70:80\n");
		MyFile.replaceInFile(file, "alex_opening", "alex_opening:1:99:100");
		// The old line for the name is removed and the new one appended, so the replaced line
		// moves to the end.
		assertEquals(List.of("kid_zoo:1:70:80", "alex_opening:1:99:100"), Files.readAllLines(Path.of(file)));
	}

	@Test
	void replaceInFilePtsKeepsTheBetterScore() throws Exception {
		String file = dir.resolve("scores").toString();
		MyFile.replaceInFilePts(file, "hotel", "hotel:1:80:100", 80);
		Files.writeString(Path.of(file), "hotel:1:80:100\nzoo:1:50:60\n");
		// 70 is below the stored 80, so the file is left as it was.
		MyFile.replaceInFilePts(file, "hotel", "hotel:1:70:100", 70);
		assertEquals(List.of("hotel:1:80:100", "zoo:1:50:60"), Files.readAllLines(Path.of(file)));
		// 90 beats 80, so the line is replaced and moves to the end.
		MyFile.replaceInFilePts(file, "hotel", "hotel:1:90:100", 90);
		assertEquals(List.of("zoo:1:50:60", "hotel:1:90:100"), Files.readAllLines(Path.of(file)));
	}

	@Test
	void sortListPutsTheHighestScoreFirstAndKeepsTies() {
		MyWord a = new MyWord("cat", "猫", 10);
		MyWord b = new MyWord("dog", "狗", 30);
		MyWord c = new MyWord("cow", "牛", 10);
		ArrayList<MyWord> list = new ArrayList<MyWord>(Arrays.asList(a, b, c));
		// Higher scores come first, and the tied cat and cow keep their input order.
		assertEquals(List.of(b, a, c), MyWordComparator.sortList(list));
	}
}
