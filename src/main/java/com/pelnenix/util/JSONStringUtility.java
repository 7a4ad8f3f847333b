/*
 * Converts identifiers between camelCase and delimited forms: splitting at upper-case letters with
 * a delimiter, joining on '-' or '_' with capitals, and mapping names to class-style names, where
 * "Activity" becomes Session's simple name.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.model.Session;

public class JSONStringUtility {
	
	/**
	 * Returns null if either argument is null; e.g. "firstName" with "_" gives "first_name", and
	 * "URLPath" gives "u_r_l_path" since each capital is split.
	 */
	public static String deCamelizeStringWithDelimiter(String theString, String delim) {
		String toReturn = null;
		
		if (theString != null && delim != null) {
			StringBuilder underscoredBuffer = new StringBuilder(theString.length());
			
			for (int i = 0; i < theString.length(); i++) {
				char currentCharacter = theString.charAt(i);
				
				if (Character.isUpperCase(currentCharacter)) {
					// Ignore if it is the first character
					if (i != 0) {
						underscoredBuffer.append(delim);
					}
				
					underscoredBuffer.append(Character.toLowerCase(currentCharacter));
				}
				else {
                    underscoredBuffer.append(currentCharacter);
                }
			}

			toReturn = underscoredBuffer.toString();
		}
		
		return toReturn;
	}
	
	public static String underscoreString(String theString) {
		return deCamelizeStringWithDelimiter(theString, "_");
	}
	
	public static boolean isCamelCaseDelimiter(char ch) {
		return ch == '-' || ch == '_';
	}
	
	/**
	 * Camelizes a string by dropping every '-' and '_' delimiter and upper casing
	 * the character following it
	 * @param theString
	 * @return
	 */
	public static String camelizeString(String theString) {
		String toReturn = null;
		
		if (theString != null) {
			int strLen = theString.length();
			
			StringBuilder cameledBuffer = new StringBuilder(strLen);
			
			boolean capitalizeNext = false;
			
			for (int i = 0; i < strLen; i++) {
				char currentCharacter = theString.charAt(i);
				
				// Delimiters are dropped; a run of them capitalizes just one letter, so "a__b"
				// gives "aB", and a trailing delimiter vanishes.
				if (isCamelCaseDelimiter(currentCharacter)) {
					capitalizeNext = true;
				}
				else if (capitalizeNext) {
					cameledBuffer.append(Character.toUpperCase(currentCharacter));
					capitalizeNext = false;
				}
				else {
					cameledBuffer.append(currentCharacter);
				}
			}
			
			toReturn = cameledBuffer.toString();
		}
		
		return toReturn;
	}

	public static String stringToClassName(String theString) {
		String toReturn = null;
		
		if (theString == null) {
			// Do nothing
		}
		else {
			// Matched without regard to case, before any camelizing.
			if (theString.equalsIgnoreCase("Activity")) {
				// "Activity" maps to the native Session class
				toReturn = Session.class.getSimpleName();
			}
			else {
				String camelString = camelizeString(theString);
				// E.g. "session_track" gives "SessionTrack"; an empty camelized result, such as
				// from "" or "_", makes charAt(0) throw StringIndexOutOfBoundsException.
				toReturn = String.valueOf(Character.toUpperCase(camelString.charAt(0))) + camelString.substring(1);
			}
		}
		
		return toReturn;
	}
}
