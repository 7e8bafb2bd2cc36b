package com.normerel.sdk;

public class KidScript extends MyScript{

	KidScript( String iHttpRoot, String iScriptName ) {
		super( iHttpRoot, iScriptName );
		isBase = false;
	}
	
	
	/*override SM getHt function */
	protected String getHt( MyLine line, int pts ) {
		// A non-blank hint becomes the title; otherwise the points are shown.
		if ( line.getHint() != null && !line.getHint().trim().equals( "" ) ) { 
			/* if exists hint, use hint as title*/
			return line.getHint();
		}
		else
			return pts+"";
	}	

	/* override SM getResult function */
	protected String getResult( String result, int pts ) {
		return result + ":" + pts;
	}
	
	/**
	 * Follows lines needing no input (input "0") through their choices; false once a choice ends
	 * in -P, true at a line needing input or a missing one.
	 */
	protected boolean getClear(String current){
		MyLine line=lineList.get(current);
		while (line!=null && line.getInput().equals("0")){
			if (line.getChoices().endsWith("-P"))
				return false;
			current = line.getChoices();
			line=lineList.get(current);
		}
		return true;
	}
	
	/* override SM getCorrectResult function */
	protected String getCorrectResult( String former ) {
		String re;
		MyLine line = lineList.get(former);
		if ( line != null ) {

			String[] formers = line.getChoices().split(":")[0].split("/"); 
			for (String key:formers){
				 re=getValue(key);
				 if (re!=null)
					 return re;
			}
		}
		// no answer leads to a -P line
		return "";
	}
	
	private String getValue(String key){
		MyLine line = lineList.get(key);
		if (line != null && line.getChoices().split("/")[0].endsWith("-P"))// go true branch
			return line.getKeywords(0);
		else 
			return null;
	}
}
