package com.normerel.sdk;

/**
 * One dialogue line. A script file holds one line per text line, its 11 fields in constructor
 * order separated by a TAB. Keywords, default and act may hold one variant per learner role
 * separated by '|'; a role without its own variant takes variant 0.
 */
public class MyLine {
	public static final String FIELD_DELIMITER = "\t";
	private static final String ROLE_DELIMITER = "\\|";

	private String sn;
	private String role;
	private String choice;
	private String keywords;
	private String flag;
	private String target;
	private String input;
	private String act;
	private String defStr;
	private String hint;
	private String help;
	private boolean isPrivate = false;

	MyLine(String iSN, String iRole, String iChoice, String iKeywords, String iFlag, String iTarget,
			String iInput, String iAct, String iDefStr, String iHint, String iHelp) {
		sn = iSN;
		role = iRole;
		choice = iChoice;
		keywords = iKeywords;
		flag = iFlag;
		target = iTarget;
		input = iInput;
		act = iAct;
		defStr = iDefStr;
		hint = iHint;
		help = iHelp;
	}

	/**
	 * Variant iRole of a '|'-separated field, or variant 0 when there is none.
	 */
	private static String getVariant(String field, int iRole) {
		String[] variants = field.split(ROLE_DELIMITER);
		if (iRole < variants.length) {
			return variants[iRole];
		}
		return variants[0];
	}

	public String getSN() {
		return sn;
	}

	public String getChoices() {
		return choice;
	}

	public void setChoice(String iChoice) {
		choice = iChoice;
	}

	public String getKeywords(int iRole) {
		return getVariant(keywords, iRole);
	}

	public String getFlag() {
		return flag;
	}

	public String getObject() {
		return target;
	}

	public String getInput() {
		return input;
	}

	/**
	 * Index 0 is the action of the said line, 1 of a B default, 2 of an F default. An index that
	 * is not there throws.
	 */
	public String getSingleAct(int iRole, int index) {
		return getVariant(act, iRole).split(":")[index];
	}

	public String getDefault(int iRole) {
		return getVariant(defStr, iRole);
	}

	public String getHint() {
		return hint;
	}

	public String getHelp() {
		return help;
	}

	/**
	 * Goes into audio names: "" for role 0 or when the line has no variant for the role.
	 */
	public String getRoleSuffix(int iRole) {
		if (iRole == 0 || (keywords.split(ROLE_DELIMITER).length <= iRole
				&& defStr.split(ROLE_DELIMITER).length <= iRole)) {
			return "";
		}
		return iRole + "";
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean iPrivate) {
		isPrivate = iPrivate;
	}

	/**
	 * The same form a script file holds, so a written line loads again.
	 */
	public String getLineStr() {
		return sn + FIELD_DELIMITER + role + FIELD_DELIMITER + choice + FIELD_DELIMITER + keywords
				+ FIELD_DELIMITER + flag + FIELD_DELIMITER + target + FIELD_DELIMITER + input
				+ FIELD_DELIMITER + act + FIELD_DELIMITER + defStr + FIELD_DELIMITER + hint
				+ FIELD_DELIMITER + help;
	}
}
