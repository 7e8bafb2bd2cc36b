/*
 * Runs named scene scripts through MySamples and checks the reply lines each utterance produces.
 * play starts a run and feeds it utterances, and say continues the run that the last play left
 * open, so the order of calls within a test matters. A reply line reads text:audio path:gesture
 * plus further fields, and the last line, read by last, gives the outcome " . . . yes" or " . . .
 * no", with the kid game's points after a colon. The final test writes its own tab-separated
 * scripts into the shared folder.
 */
package com.normerel.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scene scripts that ScriptSDK picks by name, each played on its sample.
 */
class SceneScriptsTest {
	/**
	 * Static, so the static kidGame can write into it and every test in the class shares one
	 * folder.
	 */
	@TempDir
	static Path dir;

	private static String last(List<String> reply) {
		return reply.get(reply.size() - 1);
	}

	@Test
	void findingBettyBranchesOnRoomsAppearancesAndLandmarks() throws Exception {
		MySamples betty = new MySamples(dir, "findingBetty.txt");
		// the security room takes the second choice, spoken digits too
		List<String> reply = betty.play("hi", "one five oh one");
		// Spoken digits are expected to read as the room number 1501, which the next test line
		// also plays as "1501".
		assertTrue(reply.get(1).startsWith("Security, how can I help?"));
		// one listed phrase: the second choice
		assertTrue(betty.say("she wears glasses").get(1).startsWith("Hmm, many guests"));
		// The landmark answer ends the scene, so the last line is the outcome.
		assertEquals(" . . . yes", last(betty.say("the painting on the left")));

		// A new play restarts the scene, which leaves the branch of the previous run behind.
		reply = betty.play("hi", "1502");
		assertTrue(reply.get(1).startsWith("Nobody answers the door."));
		// two phrases: the third choice
		assertTrue(betty.say("blonde hair and blue eyes").get(1).startsWith("Blonde hair and blue eyes?"));
		assertEquals(" . . . yes", last(betty.say("flowers on the right")));

		// These two runs differ only in the landmark, so one is expected to end in "yes" and the
		// other in "no".
		betty.play("hi", "1501", "glasses");
		assertEquals(" . . . yes", last(betty.say("the stairs in front of her")));
		betty.play("hi", "1501", "glasses");
		assertEquals(" . . . no", last(betty.say("a painting on the right")));

		// no phrase heard is a miss; the third takes the default appearance
		betty.play("hi", "1501");
		// The audio path names the line that was chosen; "3-D-B-" is the line the first miss is
		// expected to produce.
		assertTrue(betty.say("she is tall").get(1).contains("3-D-B-"));
		betty.say("hmm");
		assertTrue(betty.say("no idea").get(1).startsWith("Blonde hair and blue eyes?"));
	}

	@Test
	void alexCheckinGoesOnByTheStoredMoney() throws Exception {
		MySamples alex = new MySamples(dir, "alex_checkin.txt");
		List<String> reply = alex.play("hi", "cash please");
		// Audio paths follow scripts/<script name>/<line id>.ogg, and a line with no further data
		// leaves its last two fields empty.
		assertEquals("Paying by cash, perfect. Here is your key.:scripts/alex_checkin/3-K-B-0-0.ogg:smile::", reply.get(1));
		assertTrue(alex.play("hi", "by card").get(1).startsWith("Paying by card"));
		reply = alex.play("hi", "I forgot my wallet");
		assertTrue(reply.get(1).startsWith("Sorry, we need a payment"));
		assertEquals(" . . . no", last(reply));
	}

	@Test
	void alexFlirtBranchesOnFloorsAndTheNumber() throws Exception {
		MySamples alex = new MySamples(dir, "alex_flirt.txt");
		List<String> reply = alex.play("hi", "the third floor");
		assertTrue(reply.get(1).startsWith("A low floor?"));
		reply = alex.say("five five five five five five zero one oh oh");
		assertTrue(reply.get(1).startsWith("Great, I will call you."));
		assertEquals(" . . . yes", last(reply));

		alex.play("hi", "nineteenth floor please");
		assertTrue(alex.say("5555550100").get(1).startsWith("Above me, then."));

		// A floor of thirty takes neither floor branch, and this run is expected to end in "no".
		assertEquals(" . . . no", last(alex.play("hi", "thirty")));

		// three misses: the default floor fifteen, then the default number
		alex.play("hi", "hmm", "what");
		assertTrue(alex.say("no idea").get(1).startsWith("Nice, a view"));
		// Three misses on the number ("1234", "5555", "42") lead to the default number line, just
		// as with the floor.
		assertTrue(alex.say("1234").get(1).contains("7-D-B-"));
		alex.say("5555");
		assertTrue(alex.say("42").get(1).startsWith("Fifteen, the same floor as me!"));
	}

	@Test
	void kidScriptShowsHintsAndPointsAndRecordsTheCorrectAnswer() throws Exception {
		MySamples kid = new MySamples(dir, "kid_zoo.txt");
		List<String> reply = kid.play("hi");
		// In the kid game the fourth field holds a title, "Animal game".
		assertEquals("Hello! Let's play a game. What animal says moo?:scripts/kid_zoo/1-K-B-0.ogg:wave:Animal game:",
				reply.get(1));
		reply = kid.say("a cow");
		// On an answer line the fourth field holds points instead: 10 for a first-try right
		// answer.
		assertEquals("Yes, a cow says moo! Goodbye!:scripts/kid_zoo/2-P-K-B-0.ogg:clap:10:", reply.get(1));
		// A first-try answer gives a total of 100.
		assertEquals(" . . . yes:100", last(reply));

		try (MyRecorderListener recorder = new MyRecorderListener()) {
			kid.play("hi", "a dog");
			assertEquals(" . . . It lives on a farm and gives milk.:scripts/kid_zoo/1-D-B-1.ogg:point:Animal game:",
					kid.say("a cat").get(0));
			reply = kid.say("a pig");
			assertTrue(reply.get(0).startsWith(" . . . It is a cow!:scripts/kid_zoo/1-D-B-2.ogg"));
			assertTrue(reply.get(2).endsWith(":clap:7:"));
			// Right only on the third try gives 7 points and a total of 97, three below the
			// first-try 100.
			assertEquals(" . . . yes:97", last(reply));
			// The error lists each of the three answers and the expected "cow".
			assertEquals("kid_zoo.txt:1:[a dog][a cat][a pig]:cow$$", recorder.withAct("2").get(0).get("err"));
		}
	}

	@Test
	void kidScriptEndsAQuestionWhoseAnswerIsPraisedFirstOrWhoseChoicesNameTheDefault() throws Exception {
		// Each line is tab-separated as id, kind (B or A), next ids joined by "/", text, the
		// attempt count, gestures joined by ":" and hints joined by "/". The two %s slots fill the
		// choices of question 1 and the next id of the "cow" answer.
		String lines = "0\tB\t0-0\t*\t\t\t0\tidle\t\t\t\n0-0\tA\t1\t*\t\t\t0\tlisten\t\t\t\n"
				+ "1\tB\t%s\tWhat says moo?\t\t\t1\twave:point\tMoo!/It gives milk./A cow!\t\t\n"
				+ "1-0\tA\t%s\tcow\t\t\t0\tclap\t\t\t\n1-1\tA\tDF1/2-P\tpig\t\t\t0\tshrug\t\t\t\n"
				+ "3\tB\t2-P\tWell done!\t\t\t0\tclap\t\t\t\n2-P\tB\t0\tGoodbye!\t\t\t0\tclap\t\t\t\n";
		// the right answer leads to praise before the -P line
		MySamples praised = kidGame("kid_praised", String.format(lines, "1-0/1-1", "3"));
		// Fails the test if playing the scene runs longer than twenty seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertEquals(" . . . yes:97", last(praised.play("hi", "pig", "pig", "pig"))));
		// the choices end with the index of the default answer
		MySamples indexed = kidGame("kid_indexed", String.format(lines, "1-1/1-0:1", "2-P"));
		try (MyRecorderListener recorder = new MyRecorderListener()) {
			assertEquals(" . . . yes:97", last(indexed.play("hi", "pig", "pig", "pig")));
			// The default named by index is the one recorded as the expected answer.
			assertTrue(recorder.withAct("2").get(0).get("err").endsWith(":cow$$"));
		}
	}

	/**
	 * Writes the script to scripts/<name>/<name>.txt under the shared folder and gives MySamples
	 * the name <name>.txt.
	 */
	private static MySamples kidGame(String name, String lines) throws Exception {
		MySamples kid = new MySamples(dir, name + ".txt");
		Files.createDirectories(dir.resolve("scripts/" + name));
		Files.writeString(dir.resolve("scripts/" + name + "/" + name + ".txt"), lines);
		return kid;
	}
}
