/*
 * Plays the sample animal course and checks what it says, what it writes and what it builds. Two
 * tests go through MySamples, which sends a new numeric request SN each turn. The others build a
 * ModularScript with start and drive it through say. The scores file and the built result script
 * land in each test's own temporary root.
 */
package com.normerel.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample course played through ModularScript and CourseModuleStatus.
 */
class CourseTest {
	/**
	 * Its main name, course_animals, is the folder its audio and its result file sit under, as the
	 * expected paths show.
	 */
	private static final String COURSE = "course_animals.txt";

	/**
	 * A new start, as ScriptSDK makes one: the script, then its status.
	 */
	private static ModularScript start(String root) {
		// The status is made from the script, so the script comes first; say reads the status back
		// through getStatus, so it must be set before the first input.
		ModularScript script = new ModularScript(root, COURSE);
		script.setStatus(new CourseModuleStatus("anna", script));
		return script;
	}

	private static String say(ModularScript script, String input) {
		// An empty request SN never counts as a repeat in MyScript.getReply, so every call here is
		// a new turn.
		return MySamples.text(script.getReply(script.getStatus(), input, ""));
	}

	@Test
	void aPlaythroughReviewsTheMissedWordsEndsAndItsScoresOrderTheNextStart(@TempDir Path dir) throws Exception {
		MySamples course = new MySamples(dir, COURSE);
		// P0 places the learner: the middle word first, then by the answer
		List<String> reply = course.play("hi");
		// Entry 0 of a reply is the " . . . " separator, so the spoken line sits at index 1, as
		// "text:audio:action:hint:help".
		assertTrue(reply.get(1).startsWith("Welcome to the animal course! Let's learn some words about animals."
				+ ":scripts/course_animals/HELLO-K-B-0.ogg"));
		assertEquals("How do you say 鸟 in English?", reply.get(3).split(":")[0]);
		assertTrue(MySamples.text(course.say("bird")).contains("How do you say 鱼 in English?"));
		// P1 goes through the words in order: fuzzy, right, right, library
		reply = course.say("fish");
		assertTrue(MySamples.text(reply).contains("Let's go on."));
		assertEquals("How do you say 猫 in English?", reply.get(reply.size() - 1).split(":")[0]);
		assertTrue(MySamples.text(course.say("kat")).startsWith(" . . . \nAlmost! Say it clearly."));
		course.say("dog");
		course.say("bird");
		reply = course.say("a cow");
		assertTrue(reply.get(1).startsWith("That is another animal."));
		// the P2 review starts with fish, the word just missed
		assertTrue(MySamples.text(reply).contains("Now let's review the words you missed."));
		assertEquals("How do you say 鱼 in English?", reply.get(reply.size() - 1).split(":")[0]);
		assertTrue(MySamples.text(course.say("I don't know")).contains("How do you say 猫 in English?"));
		reply = course.say("blah blah");
		assertEquals(" . . . yes", reply.get(reply.size() - 1));

		// One "word:score" line per word: dog and bird hold 5, cat and fish hold 0.
		assertEquals(List.of("cat:0", "dog:5", "bird:5", "fish:0"), Files.readAllLines(dir.resolve("animalsScores")));
		// read back and sorted, dog, bird, cat, fish: the middle one, cat, comes first
		assertTrue(say(start(course.root()), "hi").contains("How do you say 猫 in English?"));
	}

	@Test
	void twoMissesInARowLeaveTheLoopByItsGoto(@TempDir Path dir) throws Exception {
		ModularScript script = start(new MySamples(dir, COURSE).root());
		say(script, "hi");
		say(script, "blah");
		say(script, "blah");
		say(script, "blah");
		assertTrue(say(script, "kat").contains("Almost!"));
		// A second miss in a row moves on by the loop's goto: the reply names the word, says
		// "Let's go on." and then asks the next word.
		String reply = say(script, "a cat");
		// the other word said shows as the hint
		assertTrue(reply.contains("No, that is cat.:scripts/courseModule/W2-K-B-0.ogg+scripts/course_animals/cat_1.ogg:W2:P1-cat:"));
		assertTrue(reply.contains("Let's go on.:scripts/courseModule/GOON-K-B-0.ogg"));
		assertTrue(reply.endsWith("How do you say 狗 in English?:scripts/courseModule/ASK-K-B-0.ogg+scripts/course_animals/.ogg"
				+ "+scripts/course_animals/_ch.ogg:ASK::"));
	}

	@Test
	void theResultFileLoadsAsAPlainScript(@TempDir Path dir) throws Exception {
		String root = new MySamples(dir, COURSE).root();
		ModularScript course = start(root);
		Path plainDir = Files.createDirectories(dir.resolve("scripts/animals_result"));
		// MyScript loads root + scripts/<name without extension>/<name>, so the copy needs a
		// folder named after its own name.
		Files.copy(dir.resolve("scripts/course_animals/course_animals_result.txt"), plainDir.resolve("animals_result.txt"));
		MyScript plain = new MyScript(root, "animals_result.txt");
		assertTrue(plain.isInitOK());
		assertTrue(course.lineList.size() > 10);
		for (String sn : course.lineList.keySet()) {
			// getLineStr writes the 11 fields back in file order, so equal strings mean every
			// field loaded the same.
			assertEquals(course.lineList.get(sn).getLineStr(), plain.lineList.get(sn).getLineStr());
		}
		assertTrue(plain.lineList.containsKey("P2_ASK_0_3"));
	}

	@Test
	void aModuleWithTwoLoopTreesBuildsEachFromItsOwnLines(@TempDir Path dir) throws Exception {
		String root = new MySamples(dir, COURSE).root();
		// Both loops use the same step names, so each built TRY or NOTE line must point at the ASK
		// of its own loop index.
		Files.writeString(dir.resolve("scripts/courseModule/P2"), "loop_0\nTRY>ASK:1\nyes GOOD>NEXT\nno HELP>NEXT\nloop_0_end\n"
				+ "loop_1\nNOTE>ASK:1\nyes ON>NEXT\nno HELP>NEXT\nloop_1_end\n"
				+ "REVIEW->{max=2,err=0,goto=,move=0;loop_0}->0\nON->{max=2,err=0,goto=,move=0;loop_1}->0\n");
		// Building the script alone writes the result file, with no input said.
		start(root);
		String built = Files.readString(dir.resolve("scripts/course_animals/course_animals_result.txt"));
		assertTrue(built.contains("\nP2_TRY_0\tB\tP2_ASK_0\t"));
		assertTrue(built.contains("\nP2_NOTE_0\tB\tP2_ASK_1\t"));
	}
}
