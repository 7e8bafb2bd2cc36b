/*
 * Drives the plain hotel script through ScriptSDK.getNextLine and checks each reply entry, audio
 * names included. All tests share one copy of the samples and one user, made once in copy. Each
 * test opens with play, whose RESTART starts the dialogue over, so no test depends on where
 * another left off.
 */
package com.normerel.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plain sample script played through ScriptSDK.getNextLine.
 */
class HotelScriptTest {
	@TempDir
	static Path dir;
	static MySamples hotel;

	@BeforeAll
	static void copy() throws Exception {
		hotel = new MySamples(dir, "hotel.txt");
	}

	@Test
	void playsToThePassEnding() {
		List<String> reply = hotel.play("hello", "yes I have", "double", "two nights");
		assertEquals(" . . . ", reply.get(0));
		// The audio name 4-P-K-B-0-1 is the SN, K, B, no role suffix for role 0, sentence 0, and
		// then 1, the index of "double" among the flag 1 keywords that the placeholder carried.
		assertEquals("Fine, one double room. Will you pay in cash or by credit card?:scripts/hotel/4-P-K-B-0-1.ogg"
				+ ":smile:cash or credit card:", reply.get(1));
		reply = hotel.say("cash");
		assertEquals("Here is your key. Enjoy your stay!:scripts/hotel/5-K-B-0.ogg:hand::", reply.get(1));
		assertEquals(" . . . yes", reply.get(2));
		// the next input starts over at line 0
		assertTrue(MySamples.text(hotel.say("hi")).contains("Do you have a reservation?"));
	}

	@Test
	void playsToTheFailEnding() {
		List<String> reply = hotel.play("hello", "no, sorry");
		assertEquals("I am sorry, we are fully booked tonight.:scripts/hotel/9-K-B-0.ogg:sad::", reply.get(1));
		assertEquals(" . . . no", reply.get(2));
	}

	@Test
	void unmatchedAnswersGetDefaultsAndTheThirdTakesTheDefaultChoice() {
		List<String> reply = hotel.play("hello", "what");
		assertEquals(2, reply.size());
		assertTrue(reply.get(1).matches("(Sorry, do you have a reservation\\?|Pardon\\? Did you book a room with us\\?)"
				+ ":scripts/hotel/1-D-B-[01]\\.ogg:shrug:Say yes or no:Tell the clerk whether you booked a room"));
		assertTrue(hotel.say("hmm").get(1).contains("1-D-B-"));
		// line 1's choices end with ":1", so the default is 1-0, "yes"
		assertTrue(hotel.say("erm").get(1).startsWith("What kind of room would you like"));
	}

	@Test
	void aFlagOneAnswerFillsTheLaterPlaceholder() {
		List<String> reply = hotel.play("hello", "yes", "a single room please", "one night");
		assertTrue(reply.get(1).startsWith("Fine, one single room."));
		assertTrue(reply.get(1).contains("4-P-K-B-0-0.ogg"));
	}

	@Test
	void aDefaultPlaysDefaultsThenScoresTheQuestion() {
		List<String> reply = hotel.play("hello", "yes", "double", "a while");
		assertEquals(" . . . Please tell me the number of nights.:scripts/hotel/3-D-B-0.ogg:smile:How many nights:",
				reply.get(0));
		assertEquals(" . . . For example, two nights.:scripts/hotel/3-D-B-1.ogg:smile:How many nights:",
				hotel.say("hmm").get(0));
		reply = hotel.say("dunno");
		assertTrue(reply.get(0).contains("3-D-B-2.ogg"));
		// At the count of 2 the third default is followed by the goto line, after that line's own
		// separator.
		assertTrue(reply.get(2).startsWith("Fine, one double room."));
	}

	@Test
	void theFuzzyFallbackTakesAMisheardAnswer() {
		// "credit cart" holds no keyword, so the English fuzzy match takes the nearest one that
		// scores 0.75 or more.
		List<String> reply = hotel.play("hello", "yes", "double", "two", "credit cart");
		assertTrue(reply.get(1).startsWith("Here is your key."));
	}

	@Test
	void aRoleTakesItsOwnVariantOrElseVariantZero() {
		hotel.play();
		List<String> reply = ScriptSDK.getInstance().getNextLine(hotel.root(), "hotel.txt", "anna", "hello", "1", "v1");
		assertEquals("Good evening, madam. Do you have a reservation?:scripts/hotel/1-K-B1-0.ogg:bow:Say yes or no"
				+ ":Tell the clerk whether you booked a room", reply.get(1));
		reply = ScriptSDK.getInstance().getNextLine(hotel.root(), "hotel.txt", "anna", "yes", "1", "v2");
		assertEquals("What kind of room would you like, single or double?:scripts/hotel/2-K-B-0.ogg:ask:single or double:",
				reply.get(1));
	}

	@Test
	void restartAnswersReset() {
		hotel.play("hello", "yes");
		assertEquals(List.of("reset"), hotel.say("RESTART"));
		assertTrue(MySamples.text(hotel.say("hello")).contains("Do you have a reservation?"));
	}

	@Test
	void timeoutGetsADefaultReply() {
		List<String> reply = hotel.play("hello", "TIMEOUT");
		assertTrue(reply.get(1).contains("1-D-B-"));
	}

	@Test
	void jumpGoesOnFromTheTarget() {
		hotel.play("hello");
		assertTrue(hotel.say("JUMP2").isEmpty());
		assertTrue(hotel.say("single").get(1).startsWith("How many nights"));
	}

	@Test
	void jumpToAnUnknownSnIsAnError() {
		hotel.play("hello");
		assertEquals(List.of("Error: no where to jump, wrong SN"), hotel.say("JUMP77"));
		assertTrue(hotel.say("yes").get(1).startsWith("What kind of room"));
	}

	@Test
	void theSameRequestSnTwiceGivesTheSameOutput() {
		hotel.play("hello");
		List<String> first = hotel.sayAs("yes", "r1");
		assertFalse(first.isEmpty());
		assertEquals(first, hotel.sayAs("no", "r1"));
		assertTrue(hotel.sayAs("single", "r2").get(1).startsWith("How many nights"));
	}
}
