/*
 * Builds an in-memory dialogue graph for a course from text files, then walks that graph one user
 * input at a time. init reads the word library, the shared and course-specific blocks, the
 * function definitions and the list of module files. It turns each module's "->" chains, inline
 * loop specs and yes/no loop trees into MyLine entries keyed by generated SNs, and writes every
 * generated line to a result file. getReply starts from the status's former SN, matches the input
 * against that line's choices, then follows lines that need no input, emitting
 * "text:audio:action:hint:help" strings until a line waits for input or the pass/fail end is
 * reached. The private builders share build-time maps and SN counters that init clears once
 * loading finishes, and they are only called from init.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Course-module script: init fills the inherited main lineList and one line map per loop, and
 * getReply reads only those maps plus the word, alias, score and teaching maps.
 */
public class ModularScript extends MyScript {
   /**
    * Names of the shared files read from the module directory; the course's own lib file and
    * script file are read from scriptRoot/scripts/<mainName>/ instead.
    */
   public static final String BLOCK_FILE = "blocks.txt";
   public static final String MODULE_SCRIPT_FILE = "modularScript.txt";
   public static final String FUNCTION_FILE = "functions.txt";
   /**
    * Separates the key from its value in every input file; the same character joins the fields of
    * the output strings getReply builds.
    */
   public static final String MODULE_LINE_DELIMETER = ":";
   /**
    * Splits a module's score entry, e.g. "P1:5,2" gives a right score of 5 and a wrong score of 2.
    */
   public static final String MODULE_SCORE_DELIMETER = ",";

   /**
    * Joins several audio paths inside one output field when placeholders add extra word clips.
    */
   private static final String AUDIO_CONNECTOR = "+";
   /**
    * Separates alternatives in keyword, choice and function lists, and separates a block's
    * keywords from its "0"/"1" origin tag.
    */
   private static final String BLOCK_CONNECTOR = "/";
   private static final String MODULE_DIR_SUFFIX = "Module";
   /**
    * Joins module name, block name and use count in generated SNs, e.g. "P1" + "K0" + count 2
    * gives "P1_K0_2".
    */
   private static final String MODULE_SN_DELIMETER = "_";
   private static final String LIB_FILE_SUFFIX = ".lib";
   private static final String FUNC_PREFIX = "FUNC";
   /**
    * A module-file line starting with "loop_" opens a yes/no loop tree definition; one that also
    * ends with "_end" closes it.
    */
   private static final String LOOP_NAME_PREFIX = "loop" + MODULE_SN_DELIMETER;
   private static final String LOOP_NAME_SUFFIX = "_end";
   /**
    * A chain step starting with "{" is an inline loop spec whose content lies between its first
    * and last characters.
    */
   private static final String LOOP_PREFIX = "{";
   private static final String LOOP_SUFFIX = "_loop";
   /**
    * Any SN or status loop name containing "loop" is treated as a loop, both while building and in
    * getReply.
    */
   private static final String LOOP_BASIC_NAME = "loop";
   private static final String YES = "yes";
   private static final String NO = "no";
   /**
    * A branch or chain step equal to NEXT sends control back to the loop's first line.
    */
   private static final String NEXT = "NEXT";
   /**
    * Match flags placed on choice lines; getReply uses them to pick which of the status's keyword
    * lists the input is matched against.
    */
   private static final String EXACT_MATCH = "exact";
   private static final String FUZZY_MATCH = "fuzzy";
   private static final String OTHER_MATCH = "other";
   private static final String LIBRARY_MATCH = "library";
   /**
    * Placeholder names replaced with the topics read from the first lib line.
    */
   private static final String E_TOPIC = "eTopic";
   private static final String C_TOPIC = "cTopic";

   /**
    * Library words keyed by the first field of each lib line.
    */
   public HashMap<String, MyWordPair> allWords;
   /**
    * Teaching words from the first script line, kept in file order; only words found in allWords
    * are added.
    */
   private LinkedHashMap<String, MyWord> teachingWords;
   /**
    * Maps every alias, and the word itself, back to its library key; used to record the wrong word
    * when an "other" or "library" choice matches.
    */
   public HashMap<String, String> aliasList;
   /**
    * Right/wrong scores per module name, present only for modules whose entry has a score part.
    */
   private HashMap<String, ModuleScore> scoreList;
   /**
    * Block name to "keywords/tag", where the tag is "0" for the shared blocks file and "1" for
    * blocks from the course script; tag "1" makes generated lines private.
    */
   private HashMap<String, String> blockList;
   /**
    * Function name to its ">"-separated series of block names from the functions file.
    */
   private HashMap<String, Function> functionList;
   /**
    * "module_FUNCname" to a "/"-separated list of function names, filled from FUNC lines while a
    * module file is read.
    */
   private HashMap<String, String> functionStacks;
   /**
    * Yes/no trees built from loop blocks, keyed by module name plus the loop start line.
    */
   private HashMap<String, BTree> loopTreeList;
   /**
    * Trimmed lines between a loop block's start and end; reused for each block.
    */
   private ArrayList<String> loopLines;
   /**
    * Result file that receives every generated line; it is open only while init runs.
    */
   private FileOutputStream out;
   /**
    * Per-name use counters behind getSN; cleared for each module so numbering restarts at 0.
    */
   private HashMap<String, Integer> usedModules;
   public String eTopic;
   private String cTopic;
   /**
    * Loops keyed by their SN; each owns a separate line map that getReply switches to while the
    * status is inside that loop.
    */
   private HashMap<String, Loop> loopList;

   /**
    * Creates the script; nothing is loaded until init runs.
    */
   ModularScript(String scriptRoot, String iScriptName) {
      super(scriptRoot, iScriptName);
      isBase = false;
   }

   @Override
   protected boolean init() {
      allWords = new HashMap<String, MyWordPair>();
      aliasList = new HashMap<String, String>();
      teachingWords = new LinkedHashMap<String, MyWord>();
      scoreList = new HashMap<String, ModuleScore>();
      loopList = new HashMap<String, Loop>();
      blockList = new HashMap<String, String>();
      usedModules = new HashMap<String, Integer>();
      functionList = new HashMap<String, Function>();
      functionStacks = new HashMap<String, String>();
      loopTreeList = new HashMap<String, BTree>();
      loopLines = new ArrayList<String>();
      String scriptPath = scriptRoot + "scripts/";
      String modulePath = "";

      // Only scripts named with the course-module prefix have a module directory; every other name
      // fails init here.
      if (scriptName.startsWith(Constants.COURSE_MODULE_PREFIX)) {
         modulePath = scriptPath + Constants.COURSE_MODULE_PREFIX + MODULE_DIR_SUFFIX + "/";
      } else {
         System.out.println("ModularScript::init(): Error! Module Dir=" + scriptName + MODULE_DIR_SUFFIX
            + " not exist!");
         return false;
      }

      BufferedReader br = null;
      BufferedReader br2 = null;
      try {
         String line = "";
         String[] tokens;
         int len;

         // Opened before any line is generated, because addOrganicLine and addLines write to out.
         out = new FileOutputStream(scriptPath + mainName + "/" + mainName + "_result.txt");

         // The first line with at least two fields sets the English and Chinese topics; lines with
         // fewer fields are skipped and do not advance i.
         br = new BufferedReader(new InputStreamReader(new FileInputStream(scriptPath + mainName + "/" + mainName + LIB_FILE_SUFFIX)));
         int i = 0;
         while ((line = br.readLine()) != null) {
            tokens = line.split(MODULE_LINE_DELIMETER);
            len = tokens.length;
            if (len >= 2) {
               if (i != 0) {
                  String keyList = tokens[0];
                  // An entry with exactly three fields adds its third field as extra aliases, e.g.
                  // "w:c:a1/a2" gives keyList "w/a1/a2", each mapped back to "w"; four or more
                  // fields add no aliases.
                  if (len == 3) {
                     keyList += BLOCK_CONNECTOR + tokens[2];
                  }
                  allWords.put(tokens[0], new MyWordPair(tokens[1], keyList, tokens[0]));

                  String[] aliases = keyList.split(BLOCK_CONNECTOR);
                  for (int j = 0; j < aliases.length; j++) {
                     aliasList.put(aliases[j], tokens[0]);
                  }
               } else {
                  eTopic = tokens[0];
                  cTopic = tokens[1];
               }
               i++;
            }
         }
         br.close();

         br = new BufferedReader(new InputStreamReader(new FileInputStream(modulePath + BLOCK_FILE)));
         while ((line = br.readLine()) != null) {
            // Split with limit 2 so keywords may contain ":"; entries with empty keywords are
            // skipped and the rest are tagged "/0".
            tokens = line.split(MODULE_LINE_DELIMETER, 2);
            if (tokens.length == 2 && !tokens[1].equals("")) {
               blockList.put(tokens[0], tokens[1] + BLOCK_CONNECTOR + "0");
            }
         }
         br.close();

         // In the course script, the first two-field line lists the teaching words after its
         // colon, separated by "/"; words missing from the library are reported and skipped.
         br = new BufferedReader(new InputStreamReader(new FileInputStream(scriptPath + mainName + "/"
            + scriptName)));
         i = 0;
         while ((line = br.readLine()) != null) {
            tokens = line.split(MODULE_LINE_DELIMETER, 2);
            if (tokens.length == 2) {
               if (i == 0) {
                  String[] words = tokens[1].split(BLOCK_CONNECTOR);
                  for (int j = 0; j < words.length; j++) {
                     MyWordPair pair = allWords.get(words[j]);
                     String cName = pair == null ? null : pair.getCName();
                     if (cName == null) {
                        System.out.println("ModularScript::init(): Error! Teaching word " + words[j]
                           + " is not in library.");
                     } else {
                        teachingWords.put(words[j], new MyWord(words[j], cName, 0));
                     }
                  }
               } else {
                  // Later course lines are blocks tagged "/1"; a name already present from the
                  // shared blocks file is replaced, so the course version wins.
                  blockList.put(tokens[0], tokens[1] + BLOCK_CONNECTOR + "1");
               }
               i++;
            }
         }
         br.close();

         // Each non-empty line is "name:step1>step2>..."; a line without ":" throws and fails
         // init.
         br = new BufferedReader(new InputStreamReader(new FileInputStream(modulePath + FUNCTION_FILE)));
         while ((line = br.readLine()) != null) {
            if (line.equals("")) {
               continue;
            }

            tokens = line.split(MODULE_LINE_DELIMETER, 2);
            String[] series = tokens[1].split(">");
            Function f = new Function();
            for (int ii = 0; ii < series.length; ii++) {
               f.getFuncSeries().add(series[ii]);
            }
            functionList.put(tokens[0], f);
         }
         br.close();

         String moduleName = "";
         MyLine lastLine = null;

         boolean isFirstModule = true;
         // Each line names a module file, optionally followed by its "right,wrong" scores after a
         // colon; the file is read from the module directory.
         br = new BufferedReader(new InputStreamReader(new FileInputStream(modulePath + MODULE_SCRIPT_FILE)));
         while ((line = br.readLine()) != null) {
            tokens = line.split(MODULE_LINE_DELIMETER);
            moduleName = tokens[0];
            if (tokens.length == 2) {
               String[] scores = tokens[1].split(MODULE_SCORE_DELIMETER, 2);
               ModuleScore ms = new ModuleScore(moduleName, scores[0], scores[1]);
               scoreList.put(moduleName, ms);
            }

            // Counters and the loop buffer are reset per module, so SN numbering starts again at 0
            // for each module.
            usedModules.clear();
            loopLines.clear();
            br2 = new BufferedReader(new InputStreamReader(new FileInputStream(modulePath
               + moduleName)));

            boolean isLoopLine = false;
            String loopName = "";
            while ((line = br2.readLine()) != null) {
               if (line.equals("")) {
                  continue;
               }

               // Every non-empty line is a FUNC definition, a loop block start or end, a line
               // inside a loop block, or a "->" chain.
               if (line.startsWith(FUNC_PREFIX)) {
                  loadFunction(moduleName, line);
               } else if (line.startsWith(LOOP_NAME_PREFIX)) {
                  // End lines also start with "loop_", so the suffix test tells them apart from
                  // start lines; the buffered lines become a tree stored under loopName.
                  if (line.endsWith(LOOP_NAME_SUFFIX)) {
                     isLoopLine = false;
                     processLoop(loopName, loopLines);
                     loopLines.clear();
                  } else {
                     // The module name plus the start line, e.g. "P1" and "loop_0" give
                     // "P1_loop_0", the same SN getSN produces for the module's first inline loop;
                     // addLoop finds the tree through this match.
                     loopName = moduleName + MODULE_SN_DELIMETER + line;
                     isLoopLine = true;
                  }
               } else if (isLoopLine) {
                  loopLines.add(line.trim());
               } else {
                  // lastLine is carried from chain to chain and across modules, so the next chain
                  // can relink it to its module's starting line.
                  lastLine = addLines(moduleName, line, isFirstModule, lastLine);
               }
            }
            // Only the first module file creates the entry lines "0" and "0-0".
            isFirstModule = false;
            br2.close();
         }
         br.close();

         out.close();

         // Build-only maps are cleared; lineList, loopList and the word, alias, score and teaching
         // maps stay for getReply.
         usedModules.clear();
         blockList.clear();
         functionList.clear();
         functionStacks.clear();
         loopTreeList.clear();
         loopLines.clear();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         try {
            out.close();
            if (br2 != null) {
               br2.close();
            }
            br.close();

            usedModules.clear();
            blockList.clear();
            functionList.clear();
            functionStacks.clear();
            loopTreeList.clear();
            loopLines.clear();
            return false;
         } catch (Exception ee) {
            ee.printStackTrace();
            return false;
         }
      }
   }

   /**
    * Returns the live map that init filled, not a copy.
    */
   public HashMap<String, MyWordPair> getWordLibrary() {
      return allWords;
   }

   public LinkedHashMap<String, MyWord> getLearningWords() {
      return teachingWords;
   }

   @Override
   public ArrayList<String> getReply(MyStatus status, String inStr, String requestSN) {
      CourseModuleStatus courseStatus = (CourseModuleStatus) status;
      String lastRequestSN = status.getLastRequestSN();
      // A non-empty request SN equal to the last one returns the stored output unchanged, so a
      // resent request does not advance the dialogue twice.
      if (!requestSN.equals("") && !lastRequestSN.equals("") && requestSN.equals(lastRequestSN)) {
         return status.getLastOutput();
      }
      status.setLastRequestSN(requestSN);

      ArrayList<String> output = new ArrayList<String>();
      String current = "";
      String next = "";
      try {
         status.recordSentence(inStr);
         // Former "0" is the entry line, so the starting time is recorded on the first input of a
         // session.
         if (status.getFormer().equals("0")) {
            status.setStartingTime();
         }

         if (inStr.equals("RESTART")) {
            // special4 runs for its effect on status; anything it adds to output is dropped before
            // the single "reset" reply.
            special4(status, output);
            output.clear();

            status.restart(mainName);

            output.add("reset");
            status.setLastOutput(output);
            courseStatus.setLoop("");
            return output;
         } else if (inStr.equals("TIMEOUT")) {
            // TIMEOUT is passed to specialTO and then goes through normal matching, with "TIMEOUT"
            // as the input text.
            specialTO(status);
         } else if (inStr.startsWith("JUMP")) {
            // "JUMP" followed by an SN, e.g. "JUMPP1_K0_0", targets "P1_K0_0"; the target is
            // checked only in the main lineList, and current keeps it unless matching below picks
            // another.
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

         int objIndex = -1;
         String currLineSN = "";
         String currentTmp = "";
         String[] subParts = null;
         String input = inStr.replace(",", "").replace(".", "").replace("?", "").replace("!", "").toLowerCase()
               .trim();
         String choices = "";
         String loopName = courseStatus.getLoop();
         HashMap<String, MyLine> currLineList;
         // While the status is inside a loop, SNs are looked up in that loop's own line map; a
         // loop name missing from loopList throws and is handled by the outer catch.
         if (loopName.contains(LOOP_BASIC_NAME)) {
            currLineList = loopList.get(loopName).getLineList();
         } else {
            currLineList = lineList;
         }

         System.out.println("loop=" + loopName + ", former=" + status.getFormer() + ", input=" + input);
         // Choices look like "sn1/sn2/sn3", with an optional ":n" giving the index of the default
         // choice used after too many mistakes.
         choices = currLineList.get(status.getFormer()).getChoices();
         System.out.println("choices=" + choices);
         String[] def_choices = choices.split(MODULE_LINE_DELIMETER);
         String[] choice_sep = def_choices[0].split(BLOCK_CONNECTOR);
         boolean found = false;
         int n = 0;
         String flag1 = "";
         boolean foundExact = false;
         // Choices are tried in order and the first one that matches is taken.
         for (n = 0; n < choice_sep.length; n++) {
            found = false;
            foundExact = false;
            currLineSN = choice_sep[n];

            MyLine choiceLine = currLineList.get(currLineSN);
            flag1 = choiceLine.getFlag();
            String sentence = "";
            // The choice line's flag decides whose keywords are used: exact, fuzzy, other and
            // library take a keyword list from the status, while any other flag takes the line's
            // own keywords for the user's role.
            if (flag1.equals(EXACT_MATCH)) {
               sentence = courseStatus.getExactKeywords();
            } else if (flag1.equals(FUZZY_MATCH)) {
               sentence = courseStatus.getFuzzyKeywords();
            } else if (flag1.equals(OTHER_MATCH)) {
               sentence = courseStatus.getOtherKeywords();
            } else if (flag1.equals(LIBRARY_MATCH)) {
               sentence = courseStatus.getLibraryKeywords();
            } else {
               sentence = choiceLine.getKeywords(status.getRole());
            }

            // A "*" keyword accepts any input without checking it.
            if (sentence.equals("*")) {
               current = choice_sep[n];
               found = true;
               break;
            } else if (sentence.startsWith("#")) {
               current = choice_sep[n];
               currentTmp = current;
               next = special6(status, currLineList.get(choice_sep[n]), input);
               if (next.equals(NO)) {
                  current = "";
               }
               found = true;
               break;
            }

            // Each "/"-separated alternative is tried. Fuzzy matching accepts a score of at least
            // LOW_THRESHOLD, exact matching sets foundExact, and all other flags use foundKeyword;
            // k stays at the alternative that matched.
            String[] word = sentence.split(BLOCK_CONNECTOR);
            boolean tmpFound = false;
            int k = 0;
            for (k = 0; k < word.length; k++) {
               if (flag1.equals(FUZZY_MATCH)) {
                  String[] savedKey = new String[1];
                  savedKey[0] = "";
                  float tmpScore = fuzzyMatch(input, word[k].toLowerCase(), savedKey);
                  System.out.println("tmpScore=" + tmpScore);
                  if (tmpScore >= LOW_THRESHOLD) {
                     tmpFound = true;
                  }
               } else if (flag1.equals(EXACT_MATCH)) {
                  foundExact = foundKeyword(input, word[k].toLowerCase());
               } else {
                  tmpFound = foundKeyword(input, word[k].toLowerCase());
               }

               if (tmpFound || foundExact) {
                  found = true;
                  break;
               }
            }

            if (found) {
               current = choice_sep[n];
               String object = word[k];
               MyLine currentLine = currLineList.get(current);
               String flag = currentLine.getFlag();

               // Side effects of the matched choice: other and library record the library key of
               // the matched alias as the wrong word. Flags "1" and "4" store "word:index" under
               // the line's object, e.g. "apples:1" when the second alternative matched, before
               // calling their special handlers.
               if (flag.equals(OTHER_MATCH) || flag.equals(LIBRARY_MATCH)) {
                  status.mapPut(CourseModuleStatus.WRONG_E_WORD, aliasList.get(word[k]));
               } else if (flag.equals("1")) {
                  status.mapPut(currentLine.getObject(), object + ":" + k);
                  special1(status, currentLine, object);
               } else if (flag.equals("3")) {
                  special2(status, currentLine);
               } else if (flag.equals("4")) {
                  status.mapPut(currentLine.getObject(), object + ":" + k);
                  special3(status, currentLine, object);
               }
               break;
            }
         }

         // Choices whose SN starts with "P" are scored against the module named before the first
         // "_". An exact match resets the error count and marks the word right with the module's
         // right score. Any other outcome raises the error count and marks the word wrong with the
         // wrong score, or with 0 when the module has no score entry.
         if (current.startsWith("P")) {
            String[] mTokens = current.split(MODULE_SN_DELIMETER);
            ModuleScore ms = scoreList.get(mTokens[0]);
            if (foundExact) {
               courseStatus.clearErrCnt();

               if (ms != null) {
                  courseStatus.markWordAsRight(this, ms.getScore(true));
               }
            } else {
               courseStatus.incErrCnt();
               int score = 0;
               if (ms != null) {
                  score = ms.getScore(false);
               }
               courseStatus.markWordAsWrong(this, score);
            }
         }

         System.out.println("errCnt=" + courseStatus.getErrCnt());

         // flag1 belongs to the last choice examined, so for language 0 fuzzyMatchForNextChoice is
         // asked for a choice only when that choice was neither exact nor fuzzy.
         if (!found && language == 0 && !flag1.equals(EXACT_MATCH) && !flag1.equals(FUZZY_MATCH)) {
            current = fuzzyMatchForNextChoice(choice_sep, current, status, input, currLineList);
         }

         if (current == "") {
            // The mistake is counted before the threshold check, so the third counted mistake
            // already takes the forced path.
            status.incMistake(inStr);
            if (status.getMistakeCnt() >= 3) {
               status.recordUserError(scriptName);
               // When special6 rejected the input, the first ":" part of that line's object is
               // resolved by getDefaultValue and fed back as the input.
               if (next.equals(NO)) {
                  System.out.println("Too many mistakes");
                  subParts = currLineList.get(currentTmp).getObject().split(MODULE_LINE_DELIMETER);
                  String inputStr = getDefaultValue(subParts[0]);

                  System.out.println("Too many mistakes, use input=" + inputStr + " for current=" + currentTmp);
                  // Clearing the last request SN keeps the recursive call from being answered by
                  // the replay cache.
                  status.setLastRequestSN("");
                  return getReply(status, inputStr, requestSN);
               }

               int defIndex = 0;
               // Without a ":n" part the first choice is forced; with "sn1/sn2:1" it is sn2, and
               // its first keyword alternative becomes the input.
               if (def_choices.length == 2) {
                  defIndex = Integer.parseInt(def_choices[1]);
               }
               // If not specify, create a default for it
               current = choice_sep[defIndex];
               currLineSN = current;
               String key = currLineList.get(currLineSN).getKeywords(status.getRole()).split(BLOCK_CONNECTOR)[0];

               System.out.println("Too many mistakes, make a choice=" + current + " with input=" + key);
               status.setLastRequestSN("");
               return getReply(status, key, requestSN);
            }

            // With no match and fewer than three mistakes, a random default of the former line is
            // returned; e.g. three defaults and Math.random() 0.7 pick index 2. A default starting
            // "F:" is spoken by role F with action index 2 instead of role B with index 1. The
            // audio name is SN + "-D-" + role + role suffix + "-" + index + ".ogg".
            MyLine line = currLineList.get(status.getFormer());
            String[] default_B = line.getDefault(status.getRole()).split(BLOCK_CONNECTOR);
            String defaultStr;
            int sz = default_B.length;

            double rand = Math.random();
            int defaultID = (int) (rand * sz);
            output.add(" . . . ");
            defaultStr = default_B[defaultID];

            String role = "B";
            int actIndex = 1;
            if (defaultStr.startsWith("F:")) {
               defaultStr = defaultStr.substring(2);
               role = "F";
               actIndex = 2;
            }
            int roleNum = status.getRole();
            String action = line.getSingleAct(roleNum, actIndex);
            String tmpStr = line.getRoleSuffix(roleNum);

            String aName = scriptPath + line.getSN() + "-D-" + role + tmpStr + "-" + defaultID + ".ogg";
            output.add(defaultStr + ":" + aName + ":" + action + ":"
               + getHt(line, -2) + ":" + line.getHelp());
            status.setLastOutput(output);
            return output;
         }

         if (getClear(current)) {
            status.clearMistake();
         }

         MyLine line = currLineList.get(current);
         // Lines whose input is "0" need no user reply, so the walk keeps going through them; the
         // first line that needs input becomes the new former line.
         while (line.getInput().equals("0")) {
            int pts = -2;
            String out = "";
            int num = 0;

            // A "-P" choice marks a penalised step: pts becomes -1 and a mistake is counted.
            if (line.getChoices().endsWith("-P")) {
               pts = -1;
               status.incMistake(inStr);
            }

            // "TBD" choices mean special7 computes the next SN when the keywords start with "*";
            // otherwise next keeps its previous value.
            if (!line.getChoices().equals("TBD")) {
               next = line.getChoices();
            } else if (line.getKeywords(status.getRole()).startsWith("*")) {
               next = special7(status, line);
            }

            System.out.println("Current=" + current + ":next=" + next);
            // Only a module starting SN such as "P1_0" splits into two parts, so status is
            // reinitialised once as the walk enters the module; generated SNs such as "P1_K0_2"
            // have three parts.
            String[] moduleTokens = current.split(MODULE_SN_DELIMETER);
            if (moduleTokens.length == 2) {
               courseStatus.initStatus(this, moduleTokens[0]);
            }
            MyLine currLine = currLineList.get(current);
            MyLine nextLine = currLineList.get(next);

            // Inside a loop, returning to the loop's first line ends one pass. Another pass is
            // allowed only while the personal word list is non-empty and both limits hold, with 0
            // meaning no limit. The count is checked after the increment, so with loopMax 3 passes
            // continue at counts 1 and 2 and stop at 3.
            if (!loopName.equals("")) {
               Loop loop = loopList.get(loopName);
               String loopFirstLine = loop.getFirstSN();
               if (next.equals(loopFirstLine)) {
                  courseStatus.incLoopCnt();

                  boolean canLoop = false;
                  if (courseStatus.getPersonalWordList().size() > 0) {
                     if ((loop.getErrMax() == 0 || courseStatus.getErrCnt() < loop.getErrMax())
                        && (loop.getLoopMax() == 0 || courseStatus.getLoopCnt() < loop.getLoopMax())) {
                        canLoop = true;
                     }
                  }

                  if (canLoop) {
                     System.out.println("-------Continue loop ...");

                     if (loop.shallMoveToNextWord(courseStatus, found, foundExact)) {
                        courseStatus.setNextWord(this, moduleTokens[0], foundExact);
                     }
                  } else {
                     // Setting current to the loop name marks the exit, which is handled below.
                     current = loopName;
                     System.out.println("--------Out of loop ...");
                  }
               }

               if (current.contains(LOOP_BASIC_NAME)) {
                  System.out.println("setup for out of loop " + current);
                  // On exit, the line shown is the loop's goto line if one was given, otherwise
                  // the main-list line named by the loop SN's own choices.
                  if (!loop.getGotoSN().equals("")) {
                     nextLine = lineList.get(loop.getGotoSN());
                  } else {
                     nextLine = lineList.get(lineList.get(current).getChoices());
                  }
               }
            } else if (next.contains(LOOP_BASIC_NAME)) {
               // Entering a loop from the main list shows the loop's first line.
               Loop loop = loopList.get(next);
               nextLine = loop.getLineList().get(loop.getFirstSN());
            }

            String allout = "";
            if (next.equals("-1")) {
               // Failing with "-1" shows the keywords of entry line "0".
               allout = currLineList.get("0").getKeywords(status.getRole());
            } else {
               String gotoSN = "";
               int exitNum = 2;
               // A "DF<sn>/<goto>" step has no line of its own. Each visit raises the default
               // count and plays default number count of line sn, and when the count reaches 2 the
               // walk moves on to goto in the same reply. A "DFX" step moves on at count 1 and
               // plays no default on that visit.
               if (nextLine == null && next.startsWith("DF")) {
                  String[] sns = next.split(BLOCK_CONNECTOR);
                  String dSN;
                  status.incDefaultCnt();

                  // exit without default
                  if (next.charAt("DF".length()) == 'X') {
                     exitNum = 1;
                     dSN = sns[0].substring("DF".length() + 1);
                  } else {
                     dSN = sns[0].substring("DF".length());
                  }
                  gotoSN = sns[1];
                  nextLine = currLineList.get(dSN);
                  if (exitNum != 1 || status.getDefaultCnt() != exitNum) {
                     int role = status.getRole();
                     String[] defaults = nextLine.getDefault(role).split(BLOCK_CONNECTOR);
                     String act = "";
                     try {
                        // Falls back to action index 0 when the line has no action at index 1.
                        act = nextLine.getSingleAct(role, 1);
                     } catch(Exception e) {
                        act = nextLine.getSingleAct(role, 0);
                        e.printStackTrace();
                     }
                     int index = status.getDefaultCnt();
                     output.add(" . . . " + defaults[index] + ":"
                           + scriptPath + dSN + "-D-B" + nextLine.getRoleSuffix(role) + "-" + index
                           + ".ogg" + ":"
                           + act + ":"
                           + getHt(nextLine, pts) + ":"
                           + nextLine.getHelp());
                  }
                  if (status.getDefaultCnt() == exitNum) {
                     next = gotoSN;
                     nextLine = currLineList.get(next);
                  } else {
                     // Before the exit count is reached the reply stops here with former
                     // unchanged, so the next input is matched against the same choices again.
                     status.setLastOutput(output);
                     return output;
                  }
               }
               // A "-P" target ends a scored step: with a default count above -1 the correct
               // result and a user error are recorded, otherwise mistakes are cleared; pts then
               // comes from calcPts.
               if (next.endsWith("-P")) {
                  if (status.getDefaultCnt() > -1) {
                     status.setCorrectResult(getCorrectResult(status.getFormer()));
                     status.recordUserError(scriptName);
                  } else {
                     status.clearMistake();
                  }
                  pts = status.calcPts();
               }
               allout = nextLine.getKeywords(status.getRole());
            }

            // Keywords starting with "*" leave out empty, so no spoken entry is added for this
            // step.
            if (!allout.startsWith("*")) {
               String[] everyout = allout.split(BLOCK_CONNECTOR);

               double rand = Math.random();
               // One "/" alternative is chosen at random, and its index num goes into the audio
               // name.
               num = (int) (rand * everyout.length);
               out = everyout[num];
            }

            objIndex = -1;
            boolean needReplace = false;
            String replaceSuffix = "";
            int eCnt = 0;
            int cCnt = 0;
            // Each "<name>" is replaced in turn: the topics for eTopic and cTopic, otherwise the
            // status map value "text:index", whose index becomes objIndex for the audio name. eCnt
            // counts English word placeholders and cCnt counts C_WORD ones; replaceSuffix keeps
            // the last English value and is used for the extra audio clips.
            while (out.indexOf("<") != -1) {
               String obtain = "";
               String[] replaces = new String[1];
               needReplace = true;
               obtain = out.substring(out.indexOf("<") + 1, out.indexOf(">"));
               if (obtain.equals(E_TOPIC)) {
                  replaces[0] = eTopic;
                  replaceSuffix = eTopic;
               } else if (obtain.equals(C_TOPIC)) {
                  replaces[0] = cTopic;
               } else {
                  replaces = status.mapGet(obtain).split(":");
                  if (obtain.equals(CourseModuleStatus.E_WORD) || obtain.equals(CourseModuleStatus.WRONG_E_WORD)) {
                     eCnt++;
                     replaceSuffix = replaces[0];
                  } else if (obtain.equals(CourseModuleStatus.C_WORD)) {
                     cCnt++;
                  }
               }
               out = out.replaceFirst("<" + obtain + ">", replaces[0]);
               if (replaces.length > 1) {
                  objIndex = Integer.parseInt(replaces[1]);
               }
            }

            // A flag "5" line stores its own keywords under its object and runs special5 after the
            // step's text is built.
            if (currLine.getFlag().equals("5")) {
               String object = currLine.getKeywords(status.getRole());
               status.mapPut(currLine.getObject(), object);
               special5(status, currLine, object);
            }

            if (!out.equals("")) {
               // Audio name: the block part of the next SN, "-K-B", role suffix, alternative index
               // and, after a placeholder, its index; e.g. SN "P1_K0_2", num 1, an empty role
               // suffix and objIndex 0 give "K0-K-B-1-0.ogg".
               String audioSuffix = "-K-B";
               int role = status.getRole();
               String action = nextLine.getSingleAct(role, 0);
               audioSuffix += nextLine.getRoleSuffix(role) + "-" + num;
               if (objIndex != -1) {
                  audioSuffix += "-" + objIndex;
               }

               output.add(" . . . ");
               String hint;
               // Hint priority: the current English word, then the next word, then the wrong word,
               // then getHt; a non-empty hint is prefixed with the module name, and some blocks
               // show the module name alone.
               if (showWord(nextLine)) {
                  hint = status.mapGet(CourseModuleStatus.E_WORD);
               } else if (showNextWord(nextLine)) {
                  hint = courseStatus.getNextWord();
               } else if (showWrongWord(nextLine)) {
                  hint = status.mapGet(CourseModuleStatus.WRONG_E_WORD);
               } else {
                  hint = getHt(nextLine, pts);
               }
               if (!hint.equals("")) {
                  hint = moduleTokens[0] + "-" + hint;
               } else if (showModule(nextLine)) {
                  hint = moduleTokens[0];
               }

               String audioPath;
               // Private lines, built from course-script blocks, take audio from this script's
               // folder; shared lines take it from the common course module folder.
               if (nextLine.isPrivate()) {
                  audioPath = scriptPath;
               } else {
                  audioPath = "scripts/courseModule/";
               }
               // Placeholders add clips joined by "+": with eCnt 1 and replaceSuffix "apple",
               // "-K-B-1" becomes "-K-B-1.ogg+" + scriptPath + "apple_1", which the final ".ogg"
               // closes. One C_WORD adds another clip ending in "_ch".
               if (needReplace) {
                  if (eCnt > 0) {
                     audioSuffix += ".ogg" + AUDIO_CONNECTOR + scriptPath + replaceSuffix + "_" + eCnt;
                  } else {
                     audioSuffix += ".ogg" + AUDIO_CONNECTOR + scriptPath + replaceSuffix;
                  }
                  if (cCnt == 1) {
                     audioSuffix += ".ogg" + AUDIO_CONNECTOR + scriptPath + replaceSuffix + "_ch";
                  }
               }
               String[] actionTokens = nextLine.getSN().split(MODULE_SN_DELIMETER);
               output.add(out
                  + ":" + audioPath + actionTokens[1] + audioSuffix + ".ogg" + ":"
                  + action + ":"
                  + hint + ":"
                  + nextLine.getHelp());
            }

            // Entering a loop switches the status and the line map and continues at the loop's
            // first line; leaving returns to the main map at the loop SN, whose line leads on.
            if (loopName.equals("") && next.contains(LOOP_BASIC_NAME)) {
               courseStatus.setLoop(next);
               Loop loop = loopList.get(next);
               currLineList = loop.getLineList();
               next = loop.getFirstSN();
            } else if (!loopName.equals("") && current.contains(LOOP_BASIC_NAME)) {
               System.out.println("Jump out of loop " + current);
               courseStatus.setLoop("");
               loopName = "";
               currLineList = lineList;
               next = current;
            }

            current = next;
            // "0" means passed and "-1" failed: the map is scored and cleared, former is reset to
            // the entry line, and the result is appended as the last output.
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

            line = currLineList.get(current);
         }

         // Stored so that the next input is matched against this line's choices.
         status.setFormer(next);
         status.setLastOutput(output);
      } catch (Exception e) {
         // Any exception records user data with 0 and returns whatever output was built so far.
         status.recordUserData(mainName, 0);
         e.printStackTrace();
         status.setLastOutput(output);
      }

      return output;
   }

   /**
    * Turns the buffered loop block into a tree: the first line is the root, and addChild consumes
    * the rest as nested yes/no branches. An empty block throws from get(0), which fails init.
    */
   private void processLoop(String loopName, ArrayList<String> loopLines) {
      BTree father = null;
      int lineNum = 0;
      String line = loopLines.get(lineNum);

      father = new BTree(line);

      loopTreeList.put(loopName, father);

      addChild(father, lineNum + 1);
   }

   /**
    * True when the block part of the SN, its second "_" field, is A0, K1, K2, K3 or B2; such lines
    * show the module name as the hint when no other hint exists.
    */
   private boolean showModule(MyLine line) {
      String sn = line.getSN();
      String[] tmpS = sn.split(MODULE_SN_DELIMETER);
      String block = tmpS[1];

      if (block.equals("A0") || block.equals("K1") || block.equals("K2") || block.equals("K3") || block.equals("B2")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for blocks K4, M, P, S, T and D, and for B4 and K0 in modules whose name does not start
    * with "P2"; these lines hint the current English word.
    */
   private boolean showWord(MyLine line) {
      String sn = line.getSN();
      String[] tmpS = sn.split(MODULE_SN_DELIMETER);
      String module = tmpS[0];
      String block = tmpS[1];

      if (block.equals("K4") || block.equals("M") || block.equals("P") || block.equals("S")
         || block.equals("T") || block.equals("D") || (block.equals("B4") && !module.startsWith("P2"))
         || (block.equals("K0") && !module.startsWith("P2"))) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only for block K0 in modules whose name does not start with "P2".
    */
   private boolean showNextWord(MyLine line) {
      String sn = line.getSN();
      String[] tmpS = sn.split(MODULE_SN_DELIMETER);
      String module = tmpS[0];
      String block = tmpS[1];

      if (block.equals("K0") && !module.startsWith("P2")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only for block W2, whose lines hint the wrong word.
    */
   private boolean showWrongWord(MyLine line) {
      String sn = line.getSN();
      String[] tmpS = sn.split(MODULE_SN_DELIMETER);
      String block = tmpS[1];

      if (block.equals("W2")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a "yes <line>" entry for the left child and then a "no <line>" entry for the right
    * child, dropping the word and one separator. A branch not ending in NEXT takes its own
    * children from the lines that follow. Returns the index of the last line consumed, so the
    * caller resumes after the subtree; e.g. root, "yes A>NEXT", "no FUNC1>NEXT" makes two leaves
    * and returns 2.
    */
   private int addChild(BTree father, int lineNum) {
      BTree t = null;
      String line = loopLines.get(lineNum);

      if (line.startsWith(YES)) {
         line = line.substring(YES.length() + 1);
         t = new BTree(line);
         father.setLeft(t);

         if (!line.endsWith(NEXT)) {
            lineNum = addChild(t, lineNum + 1);
         }

         lineNum ++;
         line = loopLines.get(lineNum);
         if (line.startsWith(NO)) {
            line = line.substring(NO.length() + 1);
            t = new BTree(line);
            father.setRight(t);

            if (!line.endsWith(NEXT)) {
               lineNum = addChild(t, lineNum + 1);
            }
         } else {
            System.out.println("Tree not balanced, missing NO for line =" + father.getLine());
         }
      } else {
         System.out.println("Tree not balanced, missing YES for line =" + father.getLine());
      }

      return lineNum;
   }

   /**
    * Generates the loop lines for one tree node, then recurses into its yes and no children.
    * startingSNs4Kid maps the last step of the parent's chain to the SN reserved for it. Each such
    * SN becomes a question line whose choices are one yes line plus one no line per function of
    * the right branch. The last steps of the yes and no chains are collected as the start maps for
    * the children.
    */
   private void loadBTree(HashMap<String, String> startingSNs4Kid, String moduleName, BTree root, Loop loop) {
      HashMap<String, MyLine> loopLineList = loop.getLineList();
      HashMap<String, String> lastSNs4LeftKid = new HashMap<String, String>();
      HashMap<String, String> lastSNs4RightKid = new HashMap<String, String>();
      MyLine newLine = null;

      // The node's own chain is linked step by step: a NEXT step sends the previous step back to
      // the loop's first line, and the final step points at the SN the caller reserved for it.
      String[] sns = root.getLine().split(">");
      int len = sns.length;

      if (!sns[0].contains(FUNC_PREFIX) && len > 1) {
         String prevSN = "";
         String currSN = "";
         for (int i = 1; i < sns.length; i ++) {
            prevSN = sns[i-1];
            currSN = sns[i];
            if (currSN.equals(NEXT)) {
               LineAttrObj lObj = new LineAttrObj(prevSN);

               newLine = addOrganicLine(getSN(prevSN, moduleName, false), "B", loop.getFirstSN(),
                  lObj.getKeywords(), lObj.getFlag(), lObj.getObject(), lObj.getInput(), lObj.getAct(),
                  lObj.getDefault(), lObj.getHint(), lObj.getHelp(), loopLineList, lObj.isPrivate());
               continue;
            } else {
               if (i != sns.length - 1) {
                  newLine = addLogicLine(moduleName, prevSN, currSN, loopLineList, null);
               } else {
                  LineAttrObj lObj = new LineAttrObj(prevSN);

                  newLine = addOrganicLine(getSN(prevSN, moduleName, false), "B",
                     startingSNs4Kid.get(currSN), lObj.getKeywords(), lObj.getFlag(), lObj.getObject(), lObj.getInput(),
                     lObj.getAct(), lObj.getDefault(), lObj.getHint(), lObj.getHelp(), loopLineList, lObj.isPrivate());
               }
            }
         }
      }

      // A node with no yes child has nothing more to generate.
      if (root.getLeft() == null) {
         return;
      }

      String lastSN = "";
      HashMap<String, String> tmpRightSNs = new HashMap<String, String>();
      // For each question SN the choice lines get numbered suffixes, e.g. "P1_K3_0_0" for yes and
      // "_1", "_2" for each no function.
      for (String key : startingSNs4Kid.keySet()) {
         String choices = "";
         LineAttrObj lObj = new LineAttrObj(key);

         String yesStr = root.getLeft().getLine();
         int cnt = 0;
         String sn = "";
         lastSN = startingSNs4Kid.get(key);
         if (!yesStr.startsWith(FUNC_PREFIX)) {
            String[] tokens1 = yesStr.split(">");

            // Yes line: exact match, leading to an SN reserved for the first step of the yes
            // chain; tmpRightSNs makes every question SN share one target for that step.
            sn = lastSN + MODULE_SN_DELIMETER + cnt;
            if (tmpRightSNs.get(tokens1[0]) == null) {
               tmpRightSNs.put(tokens1[0], getSN(tokens1[0], moduleName, true));
            }
            newLine = addOrganicLine(sn, "A", tmpRightSNs.get(tokens1[0]), "", EXACT_MATCH, "", "0",
                  lObj.getAct() + ":" + YES, "", "", "", loopLineList, lObj.isPrivate());
            choices += sn;
            cnt ++;

            String lsn = tokens1[tokens1.length - 1];
            // The last step of the yes chain gets an SN for the child call, reserved only once.
            if (lastSNs4LeftKid.get(lsn) == null) {
               lastSNs4LeftKid.put(lsn, getSN(lsn.split(":")[0], moduleName, true));
            }
         } else {
            System.out.println("!!!!!!!!!!!!!!Need to implement for yesStr is a function=" + yesStr);
         }

         String noStr = root.getRight().getLine();
         // The no branch must start with a FUNC name, e.g. "FUNC1" in module "P1" looked up as
         // "P1_FUNC1". It yields one no choice per function, flagged by the function name's ending
         // (fuzzy, other, library) or given fixed keywords ("noidea" and "nothing", the latter
         // "*").
         if (noStr.startsWith(FUNC_PREFIX)) {
            String[] nos = noStr.split(">");
            String[] functions = this.functionStacks.get(moduleName + MODULE_SN_DELIMETER + nos[0]).
                  split(BLOCK_CONNECTOR);
            String keywords = "";
            String flag = "";
            for (int i = 0; i < functions.length; i++) {
               keywords = "";
               flag = "";
               sn = lastSN + MODULE_SN_DELIMETER + cnt;
               ArrayList<String> seriesList = functionList.get(functions[i]).getFuncSeries();
               for (int j = 0; j < seriesList.size(); j ++) {
                  String currSN;
                  if (j == 0) {
                     currSN = seriesList.get(0);
                     if (functions[i].endsWith(FUZZY_MATCH)) {
                        flag = FUZZY_MATCH;
                     } else if (functions[i].endsWith(OTHER_MATCH)) {
                        flag = OTHER_MATCH;
                     } else if (functions[i].endsWith(LIBRARY_MATCH)) {
                        flag = LIBRARY_MATCH;
                     } else if (functions[i].endsWith("noidea")) {
                        keywords = "t know/no idea";
                     } else if (functions[i].endsWith("nothing")) {
                        keywords = "*";
                     }

                     // A one-step function leads straight to the SN shared with the right child;
                     // longer series get a new SN for their first step and are linked in between.
                     if (seriesList.size() == 1) {
                        if (lastSNs4RightKid.get(currSN) == null) {
                           lastSNs4RightKid.put(currSN, getSN(currSN.split(":")[0], moduleName, true));
                        }
                        currSN = lastSNs4RightKid.get(currSN);
                     } else {
                        currSN = getSN(currSN, moduleName, true);
                     }
                     newLine = addOrganicLine(sn, "A", currSN, keywords, flag,
                        "", "0", lObj.getAct() + ":" + NO, "", "", "", loopLineList, lObj.isPrivate());
                     choices += BLOCK_CONNECTOR + sn;
                     cnt ++;
                  } else {
                     String prevSN = seriesList.get(j-1);
                     currSN = seriesList.get(j);
                     if (j != seriesList.size() - 1) {
                        newLine = addLogicLine(moduleName, prevSN, currSN, loopLineList, null);
                     } else {
                        LineAttrObj lObj2 = new LineAttrObj(prevSN);
                        if (lastSNs4RightKid.get(currSN) == null) {
                           lastSNs4RightKid.put(currSN, getSN(currSN.split(":")[0], moduleName, true));
                        }

                        newLine = addOrganicLine(getSN(prevSN, moduleName, false), "B", lastSNs4RightKid.get(currSN),
                           lObj2.getKeywords(), lObj2.getFlag(), lObj2.getObject(), lObj2.getInput(), lObj2.getAct(),
                           lObj2.getDefault(), lObj2.getHint(), lObj2.getHelp(), loopLineList, lObj2.isPrivate());
                     }
                  }

                  // After the last series step, a no chain of just NEXT returns to the loop's
                  // first line; otherwise the remaining chain steps are linked, with NEXT steps
                  // leading to the first line.
                  if (j == seriesList.size() - 1) {
                     if (nos.length == 2 && nos[1].equals(NEXT)) {
                        currSN = seriesList.get(j);
                        LineAttrObj lObj2 = new LineAttrObj(currSN);

                        newLine = addOrganicLine(getSN(currSN, moduleName, false), "B", loop.getFirstSN(),
                           lObj2.getKeywords(), lObj2.getFlag(), lObj2.getObject(), lObj2.getInput(), lObj2.getAct(),
                           lObj2.getDefault(), lObj2.getHint(), lObj2.getHelp(), loopLineList, lObj2.isPrivate());
                        continue;
                     }

                     for (int k = 1; k < nos.length; k ++) {
                        currSN = nos[k];
                        String prevSN;
                        if (k == 1) {
                           prevSN = seriesList.get(j);
                        } else {
                           prevSN = nos[k-1];
                        }
                        LineAttrObj lObj2 = new LineAttrObj(prevSN);
                        if (currSN.equals(NEXT)) {
                           currSN = loop.getFirstSN();
                        } else {
                           if (lastSNs4RightKid.get(currSN) == null) {
                              lastSNs4RightKid.put(currSN, getSN(currSN, moduleName, true));
                           }
                           currSN = lastSNs4RightKid.get(currSN);
                        }
                        if (lastSNs4RightKid.get(prevSN) == null) {
                           System.out.println("HANDLE the above !!!!!!!!!!!!!!!!!");
                        }
                        newLine = addOrganicLine(lastSNs4RightKid.get(prevSN), "B", currSN, lObj2.getKeywords(),
                           lObj2.getFlag(), lObj2.getObject(), lObj2.getInput(), lObj2.getAct(), lObj2.getDefault(),
                           lObj2.getHint(), lObj2.getHelp(), loopLineList, lObj2.isPrivate());
                     }
                  }
               }
            }
         } else {
            System.out.println("!!!!!!!!!!!!!!Need to implement for noStr is NOT a function=" + noStr);
         }

         // Finally the question line itself, with its block's keywords and the collected choices,
         // e.g. "P1_K3_0_0/P1_K3_0_1".
         newLine = addOrganicLine(lastSN, "B", choices, lObj.getKeywords(), lObj.getFlag(), lObj.getObject(),
            lObj.getInput(), lObj.getAct(), lObj.getDefault(), lObj.getHint(), lObj.getHelp(), loopLineList, lObj.isPrivate());
      }

      // Children are processed after this node, so their start SNs are already reserved.
      loadBTree(lastSNs4LeftKid, moduleName, root.getLeft(), loop);
      loadBTree(lastSNs4RightKid, moduleName, root.getRight(), loop);
   }

   /**
    * Reserves the loop's first SN from the root's first step and an SN for the root chain's last
    * step, the same entry when the chain has one step. It sets both the loop's first and last SN
    * to the first one, then generates every line from the tree into the loop's map.
    */
   private void generateLinesFromBTree(String moduleName, String loopName, HashMap<String, MyLine> lineList, Loop loop) {
      BTree root = loopTreeList.get(loopName);
      String[] tokens = root.getLine().split(">");

      HashMap<String, String> lastSNs = new HashMap<String, String>();
      String firstSN = getSN(tokens[0].split(":")[0], moduleName, true);

      if (tokens.length == 1) {
         lastSNs.put(tokens[0], firstSN);
      } else {
         String lastSN = tokens[tokens.length - 1];
         lastSNs.put(lastSN, getSN(lastSN.split(":")[0], moduleName, true));
      }

      loop.setFirstSN(firstSN);
      loop.setLastSN(firstSN);

      loadBTree(lastSNs, moduleName, root, loop);
   }

   private void loadFunction(String moduleName, String line) {
      // E.g. "FUNC1->f1/f2" in module "P1" stores "f1/f2" under "P1_FUNC1".
      String[] tokens = line.split("->");
      this.functionStacks.put(moduleName + MODULE_SN_DELIMETER + tokens[0], tokens[1]);
   }

   /**
    * Turns one "->" chain into lines of the main map: the module's starting line "module_0" leads
    * to the first step, and each later pair is linked by addLogicLine or, around "{...}", by loop
    * lines. Returns the last line created, which the next module relinks to its own start.
    */
   private MyLine addLines(String moduleName, String line, boolean isFirstModule, MyLine lastLine) {
      String[] sns = null;
      String prevSN = "";
      String currSN = "";
      MyLine newLine = null;
      String startingSN = moduleName + MODULE_SN_DELIMETER + "0";

      // While isFirstModule holds, entry line "0" leads to "0-0", whose "*" keyword accepts the
      // first input and moves into the first module.
      if (isFirstModule) {
         newLine = addOrganicLine("0", "B", "0-0", "", "", "0", "0",
            "0", "", "", "", lineList, false);
         newLine = addOrganicLine("0-0", "A", startingSN, "*",
            "", "0", "0", "0", "", "", "", lineList, false);
      }

      sns = line.split("->");
      for (int i = 0; i < sns.length; i ++) {
         if (i == 0) {
            // The last line of the previous chain is pointed at this module's starting line and
            // written again to the result file with the new choice.
            if (!isFirstModule) {
               lastLine.setChoice(startingSN);
               try {
                  out.write((lastLine.getLineStr() + System.lineSeparator()).getBytes("utf-8"));
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            // The first step's SN is reserved with incCount true, so the next pair's getSN(...,
            // false) names the same line.
            newLine = addOrganicLine(startingSN, "B", getSN(sns[i], moduleName, true), "*", "", "0", "0",
                  "0", "", "", "", lineList, false);
            continue;
         }

         prevSN = sns[i-1];
         currSN = sns[i];
         // The step after an inline loop becomes a line named by the loop's current SN, leading to
         // the next step as written; getReply uses it to leave the loop.
         if (prevSN.startsWith(LOOP_PREFIX)) {
            prevSN = getSN(LOOP_BASIC_NAME, moduleName, false);
            newLine = addOrganicLine(prevSN, "B", currSN, "", "", "0", "0", "0", "", "", "", lineList, false);
         } else if (currSN.startsWith(LOOP_PREFIX)) {
            // An inline loop gets a new loop SN, e.g. "P1_loop_0"; the previous step points at it,
            // and addLoop builds the loop from the text between the braces.
            currSN = getSN(LOOP_BASIC_NAME, moduleName, true);
            newLine = addLogicLine(moduleName, prevSN, currSN, lineList, null);
            addLoop(moduleName, currSN, sns[i].substring(1, sns[i].length() - 1));
         } else {
            newLine = addLogicLine(moduleName, prevSN, currSN, lineList, null);
         }
      }

      return newLine;
   }

   /**
    * Spec "a=3,b=2,c=K5,d=1;steps": the four settings are read by position as loop max, error max,
    * goto block and word move rule, and the names before "=" are ignored. A parse failure leaves
    * that number and any later ones at 0, which getReply treats as no limit for the two maxima.
    */
   private void addLoop(String moduleName, String loopName, String loopStr) {
      String[] tokens = loopStr.split(";");
      String[] tokens1 = tokens[0].split(",");
      String[] max = tokens1[0].split("=");
      String[] err = tokens1[1].split("=");
      // Limit 2 keeps any further "=" inside the goto value.
      String gotoSN = tokens1[2].split("=", 2)[1];
      String[] move = tokens1[3].split("=");

      int loopMax = 0, errMax = 0, moveRule = 0;
      try {
         loopMax = Integer.parseInt(max[1]);
         errMax = Integer.parseInt(err[1]);
         moveRule = Integer.parseInt(move[1]);
      } catch (Exception e) {
         e.printStackTrace();
      }
      Loop loop = new Loop(loopName, loopMax, errMax, gotoSN, moveRule);
      loopList.put(loopName, loop);

      // A step list after ";" is a linear loop; a value starting with "loop_" names a tree built
      // earlier from a loop block.
      if (!tokens[1].startsWith(LOOP_NAME_PREFIX)) {
         String[] sns = tokens[1].split(">");

         for (int i = 0; i < sns.length; i ++) {
            if (i > 0) {
               String prevSN = sns[i-1];
               String currSN = sns[i];
               String[] result = new String[1];
               MyLine newLine = addLogicLine(moduleName, prevSN, currSN, loop.getLineList(), result);
               // The first pair fixes the loop's first SN; for the last pair the target becomes
               // the last SN and gets a line leading back to the first, which closes the cycle.
               if (i == 1) {
                  loop.setFirstSN(result[0]);
               } else if (i == sns.length - 1) {
                  loop.setLastSN(newLine.getChoices());
                  newLine = addFuncLine(loop.getLastSN(), loop.getFirstSN(), "B", loop.getLineList());
               }
            }
         }
      } else {
         generateLinesFromBTree(moduleName, loopName, loop.getLineList(), loop);
      }
   }

   /**
    * Creates a MyLine, registers it under sn in the given map, replacing any line with that SN,
    * and appends its text to the result file; a write error is printed and the line is still
    * returned.
    */
   private MyLine addOrganicLine(String sn, String role, String choice, String keywords, String flag, String target,
      String input, String act, String defStr, String hint, String help, HashMap<String, MyLine> lineList, boolean isPrivate) {
      MyLine newLine = new MyLine(sn, role, choice, keywords, flag, target, input, act, defStr, hint, help);
      newLine.setPrivate(isPrivate);
      lineList.put(sn, newLine);
      try {
         out.write((newLine.getLineStr() + System.lineSeparator()).getBytes("utf-8"));
      } catch (Exception e) {
         e.printStackTrace();
      }
      return newLine;
   }

   /**
    * Links chain step prevSN to currSN. prevSN may be "block[:input][/x]" and is named with
    * getSN(..., false), the SN last reserved for that block. currSN may be "block[:...][/FUNC]"
    * and gets a new SN unless it is "0" or a loop SN. When firstSN is given, its first slot
    * receives the generated prevSN.
    */
   private MyLine addLogicLine(String moduleName, String prevSN, String currSN, HashMap<String, MyLine> lineList,
         String[] firstSN) {
      String act = "";
      String input = "0";
      String keywords = "";
      String flag = "";
      String[] tokens2 = prevSN.split(":");
      if (tokens2.length == 2) {
         prevSN = tokens2[0];
         input = tokens2[1];
      }

      String[] tokens3 = prevSN.split(BLOCK_CONNECTOR);
      act = tokens3[0];
      prevSN = getSN(tokens3[0], moduleName, false);

      if (firstSN != null) {
         firstSN[0] = prevSN;
      }

      String choice = currSN;
      String funcChoice = "";
      String[] tokens5 = null;
      ArrayList<String> sns = null;
      String sn = "";
      String[] functions = null;
      boolean hasFunc = false;
      if (!choice.equals("0")) {
         String[] tokens4 = choice.split(":");
         choice = tokens4[0];
         tokens5 = choice.split(BLOCK_CONNECTOR);
         // With a "/FUNC" part the line's choices become "prev_0/prev_1/...": prev_0 is the
         // exact-match yes path to the target, and each later one runs one function's series
         // before also reaching the target; e.g. two functions give
         // "P1_K1_0_0/P1_K1_0_1/P1_K1_0_2".
         if (tokens5.length == 2) {
            hasFunc = true;
            sns = new ArrayList<String>();
            functions = this.functionStacks.get(moduleName + MODULE_SN_DELIMETER + tokens5[1]).
                  split(BLOCK_CONNECTOR);
            sn = prevSN + MODULE_SN_DELIMETER + 0;
            sns.add(sn);
            funcChoice = sn;
            for (int k = 0; k < functions.length; k ++) {
               sn = prevSN + MODULE_SN_DELIMETER + (k + 1);
               sns.add(sn);
               funcChoice = funcChoice + BLOCK_CONNECTOR + sn;
            }
         }
         if (!choice.contains(LOOP_BASIC_NAME)) {
            choice = getSN(tokens5[0], moduleName, true);
         }
      }

      boolean isPrivate = false;
      // Act "0" has no block. Otherwise the block's first "/" part is its keywords, "<...>" in
      // them sets flag "2", and tag "1" marks the line private; an act missing from blockList
      // throws.
      if (!act.equals("0")) {
         String[] tokens = this.blockList.get(act).split(BLOCK_CONNECTOR);
         keywords = tokens[0];
         if (keywords.contains("<") && keywords.contains(">")) {
            flag = "2";
         }

         if (tokens[1].equals("1")) {
            isPrivate = true;
         }
      }

      MyLine newLine;
      if (hasFunc) {
         newLine = addOrganicLine(prevSN, "B", funcChoice, keywords, flag, "0", input, act, "", "", "", lineList, isPrivate);
         for (int i = 0; i < sns.size(); i ++) {
            if (i == 0) {
               newLine = addOrganicLine(sns.get(i), "A", choice, "", EXACT_MATCH,
                     "0", "0", act + ":" + YES, "", "", "", lineList, isPrivate);
               continue;
            } else {
               String flag2 = "";
               String keywords2 = "";
               String[] funcName = functions[i-1].split(":");
               // Function names ending in fuzzy, other or library set that match flag; "noidea"
               // gets fixed keywords and "nothing" gets the "*" keyword.
               if (funcName[0].endsWith(FUZZY_MATCH)) {
                  flag2 = FUZZY_MATCH;
               } else if (funcName[0].endsWith(OTHER_MATCH)) {
                  flag2 = OTHER_MATCH;
               } else if (funcName[0].endsWith(LIBRARY_MATCH)) {
                  flag2 = LIBRARY_MATCH;
               } else if (funcName[0].endsWith("noidea")) {
                  keywords2 = "t know/no idea";
               } else if (funcName[0].endsWith("nothing")) {
                  keywords2 = "*";
               }

               Function f = functionList.get(funcName[0]);
               ArrayList<String> funcs = f.getFuncSeries();

               newLine = addOrganicLine(sns.get(i), "A", getSN(funcs.get(0), moduleName, true), keywords2,
                     flag2, "0", "0", act + ":" + NO, "", "", "", lineList, isPrivate);
               // The series is linked step by step as role A lines, and its last step leads back
               // to the target of the yes path.
               for (int j = 0; j < funcs.size(); j++) {
                  if (j > 0) {
                     newLine = addFuncLine(getSN(funcs.get(j - 1), moduleName, false),
                           getSN(funcs.get(j), moduleName, true), "A", lineList);
                  }
               }
               newLine = addFuncLine(getSN(funcs.get(funcs.size() - 1), moduleName, false), choice, "B", lineList);
            }
         }
         return newLine;
      }

      newLine = addOrganicLine(prevSN, "B", choice, keywords, flag, "0", input, act, "", "", "", lineList, isPrivate);
      return newLine;
   }

   /**
    * Builds a line for an existing SN "module_block_n" from the attributes of its block, the
    * second "_" field.
    */
   private MyLine addFuncLine(String prevSN, String choiceSN, String role, HashMap<String, MyLine> lineList) {
      String[] prevSNs = prevSN.split(MODULE_SN_DELIMETER);
      LineAttrObj lObj = new LineAttrObj(prevSNs[1]);

      return addOrganicLine(prevSN, role, choiceSN, lObj.getKeywords(), lObj.getFlag(), lObj.getObject(),
         lObj.getInput(), lObj.getAct(), lObj.getDefault(), lObj.getHint(), lObj.getHelp(), lineList, lObj.isPrivate());
   }

   /**
    * Makes "module_name_count". The first use of a name gives 0 whatever incCount is; later uses
    * raise the count only when incCount is true. E.g. with "K1" in "P1": true gives "P1_K1_0",
    * true again gives "P1_K1_1", then false gives "P1_K1_1". True reserves a new target SN; false
    * names the line last reserved.
    */
   private String getSN(String sn, String moduleName, boolean incCount) {
      Integer count = usedModules.get(sn);
      if (count == null) {
         count = 0;
      } else if (incCount) {
         count++;
      }
      usedModules.put(sn, count);
      sn += MODULE_SN_DELIMETER + count;
      return moduleName + MODULE_SN_DELIMETER + sn;
   }

   /**
    * Attributes of a line derived from a "block[:input]" step: the act is the block name, the
    * keywords are the first "/" part of its block entry, the flag is "2" when the keywords hold a
    * "<...>" placeholder, the line is private when the tag is "1", and input is "0" unless given.
    * Object, default, hint and help stay empty.
    */
   private class LineAttrObj {
      private String act;
      private String keywords;
      private String flag = "";
      private String input = "0";
      private String object = "";
      private String defStr = "";
      private String hint = "";
      private String help = "";
      private boolean isPrivate;

      LineAttrObj(String sn) {
         String[] tokens = sn.split(":");
         act = tokens[0];
         // Throws when the block is not in blockList.
         String[] blockTokens = blockList.get(act).split(BLOCK_CONNECTOR);
         keywords = blockTokens[0];
         if (keywords.contains("<") && keywords.contains(">")) {
            flag = "2";
         }

         if (blockTokens[1].equals("1")) {
            isPrivate = true;
         } else {
            isPrivate = false;
         }

         if (tokens.length == 2) {
            input = tokens[1];
         }
      }

      private String getAct() {
         return act;
      }

      private String getKeywords() {
         return keywords;
      }

      private String getFlag() {
         return flag;
      }

      private String getInput() {
         return input;
      }

      private String getObject() {
         return object;
      }

      private String getDefault() {
         return defStr;
      }

      private String getHint() {
         return hint;
      }

      private String getHelp() {
         return help;
      }

      private boolean isPrivate() {
         return isPrivate;
      }
   }

   /**
    * Right and wrong scores of one module; a parse failure leaves that score and any later one at
    * 0.
    */
   private class ModuleScore {
      private String name;
      private int rightScore;
      private int wrongScore;

      ModuleScore(String mName, String right, String wrong) {
         name = mName;
         try {
            rightScore = Integer.parseInt(right);
            wrongScore = Integer.parseInt(wrong);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      public int getScore(boolean isRight) {
         if (isRight) {
            return rightScore;
         } else {
            return wrongScore;
         }
      }
   }

   /**
    * Node of a loop tree; the left child holds the yes branch and the right the no branch, and
    * both are null for a leaf.
    */
   private class BTree {
      private String line;
      private BTree[] trees;

      BTree(String line) {
         this.line = line;
         trees = new BTree[2];
         trees[0] = null;
         trees[1] = null;
      }

      public String getLine() {
         return line;
      }

      public BTree getLeft() {
         return trees[0];
      }

      public BTree getRight() {
         return trees[1];
      }

      public void setLeft(BTree left) {
         trees[0] = left;
      }

      public void setRight(BTree right) {
         trees[1] = right;
      }
   }

   /**
    * Ordered block names of one function, as read from the functions file.
    */
   private class Function {
      private ArrayList<String> seriesList;

      Function() {
         seriesList = new ArrayList<String>();
      }

      public ArrayList<String> getFuncSeries() {
         return seriesList;
      }

      public void addNewSN(String sn) {
         seriesList.add(sn);
      }
   }

   /**
    * Settings and own line map of one loop; a non-empty goto block gets "_0" appended in the
    * constructor.
    */
   private class Loop {
      private String loopName;
      private int loopMax;
      private int errMax;
      private String gotoSN = "";
      private int wordMoveRule;
      private String firstSN;
      private String lastSN;
      HashMap<String, MyLine> lineList = new HashMap<String, MyLine>();

      Loop(String name, int max, int err, String toSN, int move) {
         loopName = name;
         loopMax = max;
         errMax = err;
         if (!toSN.equals("")) {
            gotoSN = toSN + MODULE_SN_DELIMETER + 0;
         }
         wordMoveRule = move;
      }

      /**
       * Rule 0 always moves to the next word, rule 1 moves only when the input matched, and any
       * other value never moves.
       */
      public boolean shallMoveToNextWord(CourseModuleStatus status, boolean foundMatch, boolean foundExact) {
    	  // 0: always move on, 1: move on when matched, otherwise stay
    	  if (wordMoveRule == 0) {
    		  return true;
    	  } else if (wordMoveRule == 1) {
    		  return foundMatch;
    	  } else {
    		  return false;
    	  }
      }

      public int getLoopMax() {
         return this.loopMax;
      }

      public int getErrMax() {
         return this.errMax;
      }

      public String getGotoSN() {
         return this.gotoSN;
      }

      public String getFirstSN() {
         return this.firstSN;
      }

      public String getLastSN() {
         return this.lastSN;
      }

      public void setFirstSN(String sn) {
         firstSN = sn;
      }

      public void setLastSN(String sn) {
         lastSN = sn;
      }

      public HashMap<String, MyLine> getLineList() {
         return lineList;
      }

      @Override
      public String toString() {
         return "loopName=" + loopName + ", loopMax=" + loopMax + ", errMax=" + errMax
               + ", wordMoveRule=" + wordMoveRule + ", firstSN=" + firstSN + ", lastSN=" + lastSN;
      }
   }
}
