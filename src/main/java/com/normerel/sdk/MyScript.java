package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of every script class: a plain script file "root + scripts/<mainName>/<scriptName>"
 * loaded into lineList, and the reply that walks it. Subclasses change the special hooks and the
 * overridable defaults.
 */
public class MyScript {
	/**
	 * A fuzzy match counts from this similarity up.
	 */
	protected static final float LOW_THRESHOLD = 0.75f;
	private static final String YES = "yes";
	private static final String NO = "no";
	private static final String LINE_DELIMETER = ":";
	private static final String BLOCK_CONNECTOR = "/";

	protected boolean isBase = true;
	protected String scriptRoot;
	protected String scriptName;
	protected String mainName;
	protected String scriptPath;
	protected HashMap<String, MyLine> lineList = new HashMap<String, MyLine>();
	protected int language = Constants.ENGLISH;

	private boolean initOK = false;
	private MyStatus status = null;

	/**
	 * init() runs here, before the fields of a subclass are set.
	 */
	MyScript(String iHttpRoot, String iScriptName) {
		scriptRoot = iHttpRoot;
		scriptName = iScriptName;
		int dot = iScriptName.lastIndexOf(".");
		mainName = dot == -1 ? iScriptName : iScriptName.substring(0, dot);
		scriptPath = "scripts/" + mainName + "/";

		initOK = init();
	}

	/**
	 * Loads the script file, one line of 11 TAB-separated fields a text line; other text lines are
	 * skipped. False when the file cannot be read.
	 */
	protected boolean init() {
		String aFile = scriptRoot + scriptPath + scriptName;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "UTF-8"));
			String line = br.readLine();
			while (line != null) {
				String[] f = line.split(MyLine.FIELD_DELIMITER, -1);
				if (f.length == 11) {
					lineList.put(f[0], new MyLine(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]));
				}
				line = br.readLine();
			}
			br.close();
			return true;
		} catch (Exception e) {
			System.out.println("MyScript::init(): " + e);
			return false;
		}
	}

	public boolean isInitOK() {
		return initOK;
	}

	public String getScriptName() {
		return scriptName;
	}

	public String getScriptRoot() {
		return scriptRoot;
	}

	public MyStatus getStatus() {
		return status;
	}

	public void setStatus(MyStatus iStatus) {
		status = iStatus;
	}

	/**
	 * Matches the input against the choices of the status's former line and returns the lines to
	 * play, each "text:audio:action:hint:help" after a " . . . " entry, with " . . . " and the
	 * result last when the dialogue ends.
	 */
	public ArrayList<String> getReply(MyStatus status, String inStr, String requestSN) {
		String lastRequestSN = status.getLastRequestSN();
		// A repeated non-empty request SN returns the cached output without touching state.
		if (!requestSN.equals("") && !lastRequestSN.equals("") && requestSN.equals(lastRequestSN)) {
			return status.getLastOutput();
		}
		status.setLastRequestSN(requestSN);

		ArrayList<String> output = new ArrayList<String>();
		String current = "";
		String next = "";
		try {
			status.recordSentence(inStr);
			if (status.getFormer().equals("0")) {
				status.setStartingTime();
			}

			if (inStr.equals("RESTART")) {
				special4(status, output);
				output.clear();

				status.restart(mainName);

				output.add("reset");
				status.setLastOutput(output);
				return output;
			} else if (inStr.equals("TIMEOUT")) {
				specialTO(status);
			} else if (inStr.startsWith("JUMP")) {
				String gotoStr = inStr.substring("JUMP".length());
				if (lineList.get(gotoStr) == null) {
					output.add("Error: no where to jump, wrong SN");
					status.setLastOutput(output);
					return output;
				}
				current = gotoStr;
				next = current;
				jump(status, current, output);
			}

			String currentTmp = "";
			String input = inStr.replace(",", "").replace(".", "").replace("?", "").replace("!", "").toLowerCase()
					.trim();

			System.out.println("former=" + status.getFormer() + ", input=" + input);
			String choices = lineList.get(status.getFormer()).getChoices();
			// Choices are "sn1/sn2/...", maybe followed by ":" and the index of the default choice.
			String[] def_choices = choices.split(LINE_DELIMETER);
			String[] choice_sep = def_choices[0].split(BLOCK_CONNECTOR);
			boolean found = false;
			for (int n = 0; n < choice_sep.length; n++) {
				MyLine choiceLine = lineList.get(choice_sep[n]);
				String sentence = choiceLine.getKeywords(status.getRole());

				if (sentence.equals("*")) {
					current = choice_sep[n];
					found = true;
					break;
				} else if (sentence.startsWith("#")) {
					current = choice_sep[n];
					currentTmp = current;
					next = special6(status, choiceLine, input);
					if (next.equals(NO)) {
						current = "";
					}
					found = true;
					break;
				}

				String[] word = sentence.split(BLOCK_CONNECTOR);
				int k = 0;
				for (k = 0; k < word.length; k++) {
					if (foundKeyword(input, word[k].toLowerCase())) {
						found = true;
						break;
					}
				}

				if (found) {
					current = choice_sep[n];
					String object = word[k];
					String flag = choiceLine.getFlag();
					if (flag.equals("1")) {
						status.mapPut(choiceLine.getObject(), object + ":" + k);
						special1(status, choiceLine, object);
					} else if (flag.equals("3")) {
						special2(status, choiceLine);
					} else if (flag.equals("4")) {
						status.mapPut(choiceLine.getObject(), object + ":" + k);
						special3(status, choiceLine, object);
					}
					break;
				}
			}

			if (!found && language == Constants.ENGLISH) {
				current = fuzzyMatchForNextChoice(choice_sep, current, status, input, lineList);
			}

			if (current.equals("")) {
				status.incMistake(inStr);
				// From the third mistake the input is replaced and the reply made again, so the
				// dialogue goes on.
				if (status.getMistakeCnt() >= 3) {
					status.recordUserError(scriptName);
					String inputStr;
					if (next.equals(NO)) {
						inputStr = getDefaultValue(lineList.get(currentTmp).getObject().split(LINE_DELIMETER)[0]);
					} else {
						int defIndex = 0;
						if (def_choices.length == 2) {
							defIndex = Integer.parseInt(def_choices[1]);
						}
						inputStr = lineList.get(choice_sep[defIndex]).getKeywords(status.getRole())
								.split(BLOCK_CONNECTOR)[0];
					}
					System.out.println("Too many mistakes, use input=" + inputStr);
					// Forget this request SN, so the reply made again is not taken for a repeat.
					status.setLastRequestSN("");
					return getReply(status, inputStr, requestSN);
				}

				MyLine line = lineList.get(status.getFormer());
				String[] default_B = line.getDefault(status.getRole()).split(BLOCK_CONNECTOR);
				int defaultID = (int) (Math.random() * default_B.length);
				String defaultStr = default_B[defaultID];
				output.add(" . . . ");

				String role = "B";
				int actIndex = 1;
				if (defaultStr.startsWith("F:")) {
					defaultStr = defaultStr.substring(2);
					role = "F";
					actIndex = 2;
				}
				int roleNum = status.getRole();
				String aName = scriptPath + line.getSN() + "-D-" + role + line.getRoleSuffix(roleNum) + "-"
						+ defaultID + ".ogg";
				output.add(defaultStr + ":" + aName + ":" + line.getSingleAct(roleNum, actIndex) + ":"
						+ getHt(line, -2) + ":" + line.getHelp());
				status.setLastOutput(output);
				return output;
			}

			if (getClear(current)) {
				status.clearMistake();
			}

			MyLine line = lineList.get(current);
			// Lines needing no answer (input "0") are chained into one reply; the first line that
			// waits for input becomes former.
			while (line.getInput().equals("0")) {
				int pts = -2;
				String out = "";
				int num = 0;
				int role = status.getRole();

				if (line.getChoices().endsWith("-P")) {
					pts = -1;
					status.incMistake(inStr);
				}

				if (!line.getChoices().equals("TBD")) {
					next = line.getChoices();
				} else if (line.getKeywords(role).startsWith("*")) {
					next = special7(status, line);
				}

				System.out.println("Current=" + current + ":next=" + next);
				MyLine currLine = line;
				MyLine nextLine = lineList.get(next);

				String allout = "";
				if (next.equals("-1")) {
					nextLine = lineList.get("0");
					allout = nextLine.getKeywords(role);
				} else {
					// "DF<sn>/<goto>" plays default number <count> of line <sn>, and at the count
					// of 2 goes on at <goto>; "DFX" goes on at the count of 1 without a default.
					if (nextLine == null && next.startsWith("DF")) {
						String[] sns = next.split(BLOCK_CONNECTOR);
						String dSN;
						int exitNum = 2;
						status.incDefaultCnt();
						if (next.charAt("DF".length()) == 'X') {
							exitNum = 1;
							dSN = sns[0].substring("DF".length() + 1);
						} else {
							dSN = sns[0].substring("DF".length());
						}
						nextLine = lineList.get(dSN);
						if (exitNum != 1 || status.getDefaultCnt() != exitNum) {
							String[] defaults = nextLine.getDefault(role).split(BLOCK_CONNECTOR);
							String act = "";
							try {
								act = nextLine.getSingleAct(role, 1);
							} catch (Exception e) {
								act = nextLine.getSingleAct(role, 0);
							}
							int index = status.getDefaultCnt();
							output.add(" . . . " + defaults[index] + ":" + scriptPath + dSN + "-D-B"
									+ nextLine.getRoleSuffix(role) + "-" + index + ".ogg" + ":" + act + ":"
									+ getHt(nextLine, pts) + ":" + nextLine.getHelp());
						}
						if (status.getDefaultCnt() == exitNum) {
							next = sns[1];
							nextLine = lineList.get(next);
						} else {
							status.setLastOutput(output);
							return output;
						}
					}
					// A "-P" line ends a question and scores it; an error is recorded when
					// defaults were played.
					if (next.endsWith("-P")) {
						if (status.getDefaultCnt() > -1) {
							status.setCorrectResult(getCorrectResult(status.getFormer()));
							status.recordUserError(scriptName);
						} else {
							status.clearMistake();
						}
						pts = status.calcPts();
					}
					allout = nextLine.getKeywords(role);
				}

				// "*" says nothing; otherwise one sentence is picked at random.
				if (!allout.startsWith("*")) {
					String[] everyout = allout.split(BLOCK_CONNECTOR);
					num = (int) (Math.random() * everyout.length);
					out = everyout[num];
				}

				int objIndex = -1;
				while (out.indexOf("<") != -1) {
					String obtain = out.substring(out.indexOf("<") + 1, out.indexOf(">"));
					String[] replaces = status.mapGet(obtain).split(LINE_DELIMETER);
					out = out.replace("<" + obtain + ">", replaces[0]);
					if (replaces.length > 1) {
						objIndex = Integer.parseInt(replaces[1]);
					}
				}

				if (currLine.getFlag().equals("5")) {
					String object = currLine.getKeywords(role);
					status.mapPut(currLine.getObject(), object);
					special5(status, currLine, object);
				}

				if (!out.equals("")) {
					String aName = scriptPath + nextLine.getSN() + "-K-B" + nextLine.getRoleSuffix(role) + "-" + num;
					if (objIndex != -1) {
						aName += "-" + objIndex;
					}
					output.add(" . . . ");
					output.add(out + ":" + aName + ".ogg" + ":" + nextLine.getSingleAct(role, 0) + ":"
							+ getHt(nextLine, pts) + ":" + nextLine.getHelp());
				}

				current = next;
				// "0" ends the dialogue passed and "-1" failed; the next call starts over.
				boolean isPassed = next.equals("0");
				boolean isFailed = next.equals("-1");
				if (isPassed || isFailed) {
					String result = NO;
					int score = 0;
					if (isPassed) {
						score = status.clearMap(mainName, 1);
						result = YES;
					} else {
						score = status.clearMap(mainName, 0);
					}
					special4(status, output);
					status.setFormer("0");
					output.add(" . . . " + getResult(result, score));
					status.setLastOutput(output);
					return output;
				}

				line = lineList.get(current);
			}

			status.setFormer(next);
			status.setLastOutput(output);
		} catch (Exception e) {
			status.recordUserData(mainName, 0);
			e.printStackTrace();
			status.setLastOutput(output);
		}

		return output;
	}

	/**
	 * A flag "1" answer matched; its word is already stored under the line's object.
	 */
	protected void special1(MyStatus status, MyLine line, String object) {
	}

	/**
	 * A flag "3" answer matched.
	 */
	protected void special2(MyStatus status, MyLine line) {
	}

	/**
	 * A flag "4" answer matched; its word is already stored under the line's object.
	 */
	protected void special3(MyStatus status, MyLine line, String object) {
	}

	/**
	 * The dialogue ends or restarts.
	 */
	protected void special4(MyStatus status, ArrayList<String> output) {
	}

	/**
	 * A flag "5" line was passed; its keywords are already stored under its object.
	 */
	protected void special5(MyStatus status, MyLine line, String object) {
	}

	/**
	 * The SN a "#" answer leads to, or "no" when the input does not answer it.
	 */
	protected String special6(MyStatus status, MyLine line, String inStr) {
		return NO;
	}

	/**
	 * The SN a "TBD" line leads to.
	 */
	protected String special7(MyStatus status, MyLine line) {
		return NO;
	}

	protected void specialTO(MyStatus status) {
	}

	/**
	 * The reply goes on from the target.
	 */
	protected void jump(MyStatus status, String current, ArrayList<String> output) {
		status.setFormer(current);
	}

	protected String getHt(MyLine line, int pts) {
		return line.getHint();
	}

	protected String getResult(String result, int pts) {
		return result;
	}

	/**
	 * Whether a matched answer clears the mistakes.
	 */
	protected boolean getClear(String current) {
		return true;
	}

	/**
	 * The first keyword of the former line's default answer.
	 */
	protected String getCorrectResult(String former) {
		String[] def_choices = lineList.get(former).getChoices().split(LINE_DELIMETER);
		int defIndex = 0;
		if (def_choices.length == 2) {
			defIndex = Integer.parseInt(def_choices[1]);
		}
		return lineList.get(def_choices[0].split(BLOCK_CONNECTOR)[defIndex]).getKeywords(0).split(BLOCK_CONNECTOR)[0];
	}

	/**
	 * The input used for a "#" answer after too many mistakes.
	 */
	protected String getDefaultValue(String key) {
		return "";
	}

	protected boolean foundKeyword(String input, String key) {
		return input.indexOf(key) != -1;
	}

	/**
	 * The best similarity of key to the runs of input words as long as key; the best run goes to
	 * savedKey[0].
	 */
	protected float fuzzyMatch(String input, String key, String[] savedKey) {
		float best = 0;
		String[] words = input.split(" ");
		int len = key.split(" ").length;
		for (int i = 0; i + len <= words.length; i++) {
			String run = words[i];
			for (int j = i + 1; j < i + len; j++) {
				run += " " + words[j];
			}
			float score = MyString.perRiTaByLevenshteinDistance(run, key);
			if (score > best) {
				best = score;
				savedKey[0] = run;
			}
		}
		return best;
	}

	/**
	 * The choice whose keywords match the input best, at LOW_THRESHOLD or above; otherwise current
	 * itself.
	 */
	protected String fuzzyMatchForNextChoice(String[] choices, String current, MyStatus status, String input,
			HashMap<String, MyLine> lines) {
		String result = current;
		float best = 0;
		String[] savedKey = new String[1];
		for (int n = 0; n < choices.length; n++) {
			String sentence = lines.get(choices[n]).getKeywords(status.getRole());
			if (sentence.equals("") || sentence.startsWith("#")) {
				continue;
			}
			String[] word = sentence.split(BLOCK_CONNECTOR);
			for (int k = 0; k < word.length; k++) {
				float score = fuzzyMatch(input, word[k].toLowerCase(), savedKey);
				if (score >= LOW_THRESHOLD && score > best) {
					best = score;
					result = choices[n];
				}
			}
		}
		System.out.println("fuzzy match: " + result + ", score=" + best);
		return result;
	}
}
