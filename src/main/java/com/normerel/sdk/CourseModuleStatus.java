/*
 * Tracks one learner's run through a vocabulary course driven by a ModularScript. At construction,
 * scores are read from a per-topic file into the script's learning words. They are written back to
 * that file and sent to the server whenever a new module starts or the map is cleared. initStatus
 * builds the queue of words for a module, and setNextWord takes its head into eWord, cWord and the
 * status map. markWordAsRight and markWordAsWrong rescore that current word, and misses are
 * collected for a later repeat module.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CourseModuleStatus extends MyStatus {

	public final static String E_WORD = "eWord";
	public final static String C_WORD = "cWord";
	public final static String WRONG_E_WORD = "wrong_eWord";
	public final static String WRONG_C_WORD = "wrong_cWord";

	private static final String SCORE_FILE = "Scores";
	private static final String SCORE_FILE_DELIMETER = ":";
	private static final String FILTERS = "P2";
	private ModularScript script;
	/**
	 * Queue of English words still to play in the module; setNextWord removes its head on every
	 * call.
	 */
	private ArrayList<String> personalWords = new ArrayList<String>();
	/**
	 * Learning words carrying their loaded scores, re-sorted at each new module; P0 takes its
	 * first and second words from this order.
	 */
	private ArrayList<MyWord> orderedWords = new ArrayList<MyWord>();
	/**
	 * Misses gathered from earlier modules by initStatus; P2 and P3 put these words first.
	 */
	private LinkedHashMap<String, MyWord> allWrongWords = new LinkedHashMap<String, MyWord>();
	/**
	 * Misses of the current module only, keyed by English word; a repeat module replays them, and
	 * initStatus clears them afterwards.
	 */
	private LinkedHashMap<String, MyWord> wrongWords = new LinkedHashMap<String, MyWord>();

	private String eWord;
	private String cWord;
	private int loopCnt = 0;
	private int errCnt = 0;
	private String loopName = "";
	private String userPath;
	
	/**
	 * How many words setNextWord has picked in a P0 module; values 0 and 1 select the two
	 * placement steps, and initStatus resets it.
	 */
	private int wordOrder = 0;
	private String scoreFileName;

	CourseModuleStatus(String user, MyScript script) {
		super(user);

		this.script = (ModularScript) script;
		userPath = script.getScriptRoot();
		// Must be set before initMyWordList, which reads this file; for example, root "r/" and
		// topic "fruit" give "r/fruitScores".
		scoreFileName = userPath + this.script.eTopic + SCORE_FILE;

		initMyWordList();
	}

	/**
	 * Changes the name sent to the server; the file name is rebuilt from the script root only, and
	 * scores are not reloaded.
	 */
	public void setUserName(String user) {
		userName = user;

		userPath = script.getScriptRoot();
		scoreFileName = userPath + script.eTopic + SCORE_FILE;
	}

	/**
	 * Refills orderedWords from the script's learning words, giving each word its score from the
	 * file, or 0 when the file or its entry is missing.
	 */
	public void initMyWordList() {
		orderedWords.clear();

		// get user scores
		// read and save all scores from raw data
		HashMap<String, Integer> wordScorePairs = new HashMap<String, Integer>();
		File scoreFile = new File(scoreFileName);
		if (scoreFile.exists()) {
			try (FileInputStream in = new FileInputStream(scoreFile)) {
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// read data
				String line = br.readLine();
				while (line != null) { // end of file
					// Splits at the first colon only, so "apple:3" gives apple and 3. A line with
					// no colon or a non-number score throws; the catch below prints it, and the
					// remaining lines are not read.
					String[] tokens = line.split(SCORE_FILE_DELIMETER, 2);
					// word=tokens[0], score=tokens[1]
					wordScorePairs.put(tokens[0], new Integer(tokens[1]));

					line = br.readLine();
				}

				// close
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// get words and scores
		for (String key : script.getLearningWords().keySet()) {
			Integer val = wordScorePairs.get(key);
			int score = 0;
			if (val != null)
				score = val.intValue();

			MyWord mWord = script.getLearningWords().get(key);
			mWord.setScore(score);

			orderedWords.add(mWord);  //the list of learning words with modified score
		}
	}

	private void printList(String title, ArrayList<MyWord> list) {
		System.out.println(title + ": ----------------------");
		for (int i = 0; i < list.size(); i++)
			System.out.println("word=" + list.get(i).getEName() + ", score="
					+ list.get(i).getScore());
		System.out.println("----------------------");
	}

	/* --- Operation Interfaces --- */
	public boolean initStatus(ModularScript mScript, String moduleName) {
		// Restarts P0 placement for this module.
		wordOrder = 0;

		// Must run before wrongWords is cleared below, so that the last module's misses stay
		// available for P2 and P3.
		for (String key : wrongWords.keySet())
			allWrongWords.put(key, wrongWords.get(key));

		// A name ending in an apostrophe marks a repeat module; with no misses it returns false
		// before any word is chosen.
		if (moduleName.endsWith("'")) {
			if (wrongWords.size() == 0) { 
				// there is no wrong word to repeat
				return false;
			} else if (wrongWords.size() > 0) { 
				// repeat the words answered wrongly
				personalWords = formLearningList(wrongWords, personalWords);
			}
		} else { 
			// a new learning module

			if (moduleName.equals(FILTERS) || moduleName.equals("P3")) {
				// Previous misses come first, then the other learning words; the second
				// formLearningList shows the resulting order.
				personalWords = formLearningList(allWrongWords,
						script.getLearningWords(), personalWords);
			} else
				personalWords = formLearningList(script.getLearningWords(), 
						personalWords);
			
			// write scores to file, then sort the words by score
			writeScores();
			// Scores are written before sorting, so the file keeps the order of the learning-word
			// map.
			orderedWords = MyWordComparator.sortList(orderedWords);
		}

		// Cleared only after the repeat list was built from it, so this module's misses start from
		// empty.
		wrongWords.clear();
		
		// isCorrect plays no part in this first pick; the counters are reset after the word is
		// set.
		setNextWord(mScript, moduleName, true);
		initCounters();

		return true;
	}

	// reset loop and error counters
	public void initCounters() {
		clearLoopCnt();
		clearErrCnt();
	}

	// events when a word is played
	public void markWordAsRight(ModularScript script, int score) {
		// With no word chosen yet, nothing is rescored.
		if (eWord != null) {
			// recalculate score
			MyWord word = script.getLearningWords().get(eWord);
			word.calculateScore(score);
		}
	}

	public void markWordAsWrong(ModularScript script, int score) {
		if (eWord != null) {
			// calculate score
			MyWord word = script.getLearningWords().get(eWord);
			// The miss is also kept in wrongWords so that a repeat module can replay it; marking
			// the same word twice keeps one entry.
			word.calculateScore(score);

			// associate with wrong words hash list
			wrongWords.put(eWord, word);
		}
	}

	// other getters and setters
	public ArrayList<String> getPersonalWordList() {
		return personalWords;
	}

	public int getLoopCnt() {
		return loopCnt;
	}

	public void incLoopCnt() {
		loopCnt++;
	}

	public void clearLoopCnt() {
		loopCnt = 0;
	}

	public int getErrCnt() {
		return errCnt;
	}

	public void incErrCnt() {
		errCnt++;
	}

	public void clearErrCnt() {
		errCnt = 0;
	}

	/**
	 * Peeks at the queue head without removing it, and returns "" when the queue is empty.
	 */
	protected String getNextWord() {
		String nextWord = "";
		if (personalWords.size() > 0) {
			return personalWords.get(0);
		}

		return nextWord;
	}

	/**
	 * Requires a non-empty personalWords, and for P0 a non-empty orderedWords. The queue head is
	 * removed on every call, even at P0's first pick, where the word itself comes from
	 * orderedWords.
	 */
	protected void setNextWord(ModularScript mScript, String moduleName, boolean isCorrect) {
		String nextWord = null;
		if (moduleName.equals("P0")) { 
			// With 5 ordered words, the first P0 word is at index 5/2 = 2, the middle.
			if (wordOrder == 0) /* first word: middle of the ordered list */
				nextWord = orderedWords.get(orderedWords.size() / 2).getEName();
			else if (wordOrder == 1) { /*
										 * choose next step of words based on
										 * user answer
										 */
				personalWords.clear();
				// With 5 words, a right answer queues indexes 4 and 3 and plays 4; a wrong one
				// queues 0 and 1 and plays 0. The played word is the head removed below.
				if (isCorrect) { 
					//right answer, go for better 
					for (int i = orderedWords.size() - 1; i > orderedWords.size() / 2; i--) {
						MyWord word = orderedWords.get(i);
						personalWords.add(word.getEName());
					}
					nextWord = orderedWords.get(orderedWords.size() - 1).getEName();
				} else { 
					//wrong answer, go for the easier part 
					for (int i = 0; i < orderedWords.size() / 2; i++) {
						MyWord word = orderedWords.get(i);
						personalWords.add(word.getEName());
					}
					nextWord = orderedWords.get(0).getEName();
				}
			} else {/* consequent words are just from the personalWords array */				
				nextWord = personalWords.get(0);
			}

			wordOrder++;
		}
		else {
			// Modules other than P0 simply play the queue in order.
			nextWord = personalWords.get(0); 
		}

		eWord = nextWord;
		// Looks up the Chinese word through eWord's learning-word entry, so eWord must be a
		// learning word.
		cWord = mScript.getLearningWords().get(eWord).getCName();

		// Published under E_WORD and C_WORD so the script can read the current pair from the
		// status map.
		mapPut(E_WORD, eWord);
		mapPut(C_WORD, cWord);
		
		//after using this word, remove it from the word list
		personalWords.remove(0);
	}

	// mark
	protected void setLoop(String loop) {
		loopName = loop;
	}

	protected String getLoop() {
		return loopName;
	}

	// keyword-related
	protected String getExactKeywords() {
		// Loop names starting with a FILTERS prefix match only the exact key; other loops accept
		// the whole key list.
		if (isFilterExact()) {
			return script.getWordLibrary().get(eWord).getExactKey();
		} else
			return script.getWordLibrary().get(eWord).getKeyList();
	}

	protected String getFuzzyKeywords() {
		return script.getWordLibrary().get(eWord).getKeyList();
	}

	// when word list changes
	private ArrayList<String> formLearningList(
			final LinkedHashMap<String, MyWord> hashList, 
			ArrayList<String> arrayList) {
		// Reuses and returns the given list, filled with the map's keys in insertion order.
		arrayList.clear();
		
		for (String key : hashList.keySet()) {
			arrayList.add(key);
		}

		return arrayList;
	}

	private boolean isFilterExact() {
		// FILTERS holds prefixes separated by "/"; with "P2", a loop named "P2a" counts as exact.
		for (String f : FILTERS.split("/")) {
			if (loopName.startsWith(f))
				return true;
		}

		return false;
	}

	/**
	 * Puts the errors first in reverse order, then inserts each remaining learning word at one
	 * fixed index, which reverses them too. For example, errors {a,b} and learning words {a,c,d}
	 * give [b,a], then [b,a,c], then [b,a,d,c].
	 */
	private ArrayList<String> formLearningList(
			final LinkedHashMap<String, MyWord> errorList,
			final LinkedHashMap<String, MyWord> hashList, 
			ArrayList<String> arrayList) {
		arrayList.clear();

		for (String key : errorList.keySet()) {
			arrayList.add(0, key);
		}
		
		int pos = arrayList.size();

		for (String key : hashList.keySet()) {
			// Error words are skipped here so that none appears twice; error keys absent from
			// hashList still stay in the list.
			if (errorList.get(key) == null) {
				arrayList.add(pos, key);
			}
		}

		return arrayList;
	}

	/**
	 * Joins with "/" the keywords of every word except the current one; learning words a, b, c
	 * with eWord b give "ka/kc". The separator test counts the position in the whole map.
	 */
	private String getListKeywords(HashMap<String, MyWord> wordList) {
		String result = "";
		int len = wordList.size();
		int cnt = 0;
		for (String key : wordList.keySet()) {
			cnt++;
			if (!key.equals(eWord)) {
				String keyList;
				if (isFilterExact())
					keyList = script.getWordLibrary().get(key).getExactKey();
				else
					keyList = script.getWordLibrary().get(key).getKeyList();

				if (cnt < len)
					result = result + keyList + "/";
				else
					result = result + keyList;
			}
		}

		return result;
	}

	protected String getOtherKeywords() {
		return getListKeywords(script.getLearningWords());
	}

	private boolean isLearningWord(String word) {
		if (script.getLearningWords().get(word) == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Joins the key lists of library words that are not learning words, separated by "/" as in
	 * getListKeywords.
	 */
	protected String getLibraryKeywords() {
		String result = "";
		int len = script.getWordLibrary().size();
		int cnt = 0;

		for (String key : script.getWordLibrary().keySet()) {
			cnt++;
			if (!isLearningWord(key)) {
				String keyList = script.getWordLibrary().get(key).getKeyList();
				if (cnt < len)
					result = result + keyList + "/";
				else
					result = result + keyList;
			}
		}

		return result;
	}

	// clear status
	public int clearMap( String script, int passed ) {
		// Scores are saved before the base class clears the map.
		writeScores();

		return super.clearMap( script, passed );
	}

	// write scores to file and update the server
	private void writeScores() {
		// With scores apple 3 and pear 0, content becomes "apple:3$$pear:0$$".
		String content = "";
		for (String key : script.getLearningWords().keySet()) {
			MyWord word = script.getLearningWords().get(key);
			// Each entry is word:score followed by NEWLINE, which ends an entry on the wire.
			content = content + key + CourseModuleStatus.SCORE_FILE_DELIMETER
					+ word.getScore() + Constants.NEWLINE;
		}

		// The file holds one entry a line, as initMyWordList reads it, and the server gets the
		// text as sco; any failure is printed and swallowed, and a failed file write also skips
		// the request.
		try {
			MyFile.writeTxtFile(scoreFileName, content.replace(Constants.NEWLINE, System.lineSeparator()));

			// The request carries the content as is, still separated by "$$", with act=3 and the
			// score file's name.
			String url = ScriptSDK.HTTP_SERVER + "nn="
					+ userName + "&act=3&fil=" + script.eTopic + SCORE_FILE
					+ "&sco=" + content;

			System.out.println(ScriptSDK.httpGet(url));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the two list behaviours the word lists rely on. Re-putting a LinkedHashMap key keeps
	 * its first position, so keys print 1, 2, 3. Repeated inserts at one fixed index reverse their
	 * order, so items print 1, 4, 3, 2.
	 */
	public static void main(String[] args) {
		LinkedHashMap<String, String> list = new LinkedHashMap<String, String>();

		list.put("1", "1");
		list.put("2", "1");
		list.put("3", "1");

		list.put("1", "0");

		for (String key : list.keySet()) {
			System.out.println("key=" + key);
		}

		ArrayList<String> list2 = new ArrayList<String>();
		list2.add("1");
		int pos = list2.size();
		list2.add(pos, "2");
		list2.add(pos, "3");
		list2.add(pos, "4");

		for (int i = 0; i < list2.size(); i++)
			System.out.println("item=" + list2.get(i));
	}
}
