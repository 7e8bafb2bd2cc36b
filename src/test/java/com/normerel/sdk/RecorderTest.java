/*
 * Plays the hotel sample with a recorder listener open and checks what was sent, grouped by act:
 * act 2 holds the error for the missed question, act 0 the score line and act 1 the transcripts,
 * each keyed by the user name under nn.
 */
package com.normerel.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the SDK sends to the recorder servlet.
 */
class RecorderTest {
	@TempDir
	static Path dir;

	@Test
	void aPassedDialogueSendsItsScoreAndTranscriptAndTheThirdMistakeAnError() throws Exception {
		MySamples hotel = new MySamples(dir, "hotel.txt");
		// The listener is closed by try-with-resources, so each test run uses a fresh one.
		try (MyRecorderListener recorder = new MyRecorderListener()) {
			// The replies "what", "hmm" and "erm" miss the same question three times, which is
			// what produces the single act 2 record.
			hotel.play("hello", "what", "hmm", "erm", "double", "two nights", "cash");

			List<Map<String, String>> errors = recorder.withAct("2");
			assertEquals(1, errors.size());
			assertEquals("anna", errors.get(0).get("nn"));
			// An error reads file:line:[each wrong answer]:expected answer, and the entry ends
			// with "$$".
			assertEquals("hotel.txt:1:[what][hmm][erm]:*$$", errors.get(0).get("err"));

			List<Map<String, String>> scores = recorder.withAct("0");
			assertEquals(1, scores.size());
			assertEquals("anna", scores.get(0).get("nn"));
			assertEquals("hotel", scores.get(0).get("scr"));
			assertEquals("100", scores.get(0).get("pts"));
			// The con line reads script:passed:points:seconds, so only the seconds field is
			// matched as digits.
			assertTrue(scores.get(0).get("con").matches("hotel:1:100:\\d+\\$\\$"));

			// the RESTART before the play sends a transcript too
			List<Map<String, String>> transcripts = recorder.withAct("1");
			Map<String, String> last = transcripts.get(transcripts.size() - 1);
			assertEquals("anna", last.get("nn"));
			assertTrue(last.get("sen").startsWith("hotel - "));
			// The expected transcript has a "yes" after the third miss that the play list does not
			// contain.
			assertTrue(last.get("sen").endsWith("$$  hello$$  what$$  hmm$$  erm$$  yes$$  double$$  two nights$$  cash$$"));
		}
	}
}
