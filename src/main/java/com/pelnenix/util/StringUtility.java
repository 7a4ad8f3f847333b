package com.pelnenix.util;

import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class StringUtility {
	
	public static String componentsJoinedByString(List<String> theComponents, String theJoinString) {
		String joinedString = null;
		
		// If there are elements & the join string isn't null
		if (theComponents != null && theComponents.size() != 0 && theJoinString != null) {
			// Build the string
			StringBuilder joinedBuffer = new StringBuilder();
			// Null elements are appended as "null". A single element is returned without a join
			// string.
			for (String theString: theComponents) {
				joinedBuffer.append(theString).append(theJoinString);
			}
			
			// Delete the join string from the last append
			joinedBuffer.delete(joinedBuffer.length() - theJoinString.length(), joinedBuffer.length());
			
			// Set the new string
			joinedString = joinedBuffer.toString();
		}
		
		return joinedString;
	}	
	
	/**
	 * Appends a path component to an existing path
	 * i.e.
	 * 1) /images + photo.gif = /images/photo.gif
	 * 2) /images/ + photo.gif = /images/photo.gif
	 * 3) empty + photo.gif = photo.gif 
	 * 
	 * @param theString
	 * @param pathComponent
	 * @return
	 */
	public static String stringByAddingPathComponent(String theString, String pathComponent) {
		// If either argument is null, the first string is returned unchanged.
		String modifiedString = theString;
		
		if (modifiedString != null && pathComponent != null) {
			if (modifiedString.endsWith("/")) {
				modifiedString += pathComponent;
			}
			else if (modifiedString.length() == 0) {
				modifiedString = pathComponent;
			}
			else {
				modifiedString += "/" + pathComponent;
			}
		}
		
		return modifiedString;
	}
	
	/**
	 * URL Encode the string
	 * @param theString
	 * @return
	 */
	public static String stringByAddingPercentEscapes(String theString) {
		String toReturn = null;
        
		if (theString == null) {
			// Do Nothing
		}
		else {
			toReturn = theString;
			
			try {
                // URLEncoder encodes form style, so a space becomes "+" rather than "%20". If
                // encoding fails, the raw string is returned.
                toReturn = URLEncoder.encode(theString, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                CCLogger.warn("Couldn't encode " + theString);
            }
		}
		
		return toReturn;
	}
	
	/**
	 * Accept a base64 encoded string, convert & return it as a normal string
	 * @param base64EncodedString
	 * @return
	 */
	public static String convertBase64String(String base64EncodedString) {
		String toReturn = null;
		
		if (base64EncodedString == null) {
			// Do Nothing
		}
		else {
			byte[] stringAsBytes = Base64.decode(base64EncodedString, Base64.NO_WRAP);
			// Decodes with the platform default charset and trims surrounding whitespace.
			toReturn = new String(stringAsBytes).trim();
		}
		
		return toReturn;
	}
	
	public static boolean isNullOrEmpty(Object json) {
		boolean toReturn = false;
		
		if (json instanceof String)	{
			String theString = (String) json;
			
			// Treats null, "", and the text "null" in any case as empty. Whitespace-only strings
			// are not empty here, unlike the deprecated overload.
			toReturn = TextUtils.isEmpty(theString) || JSONObject.NULL.toString().equalsIgnoreCase(theString);
		}
		else {
			// A plain Java null is not equal to JSONObject.NULL.
			toReturn = JSONObject.NULL.equals(json);
		}
		
		return toReturn;
	}
	
    @Deprecated
	public static boolean isNullOrEmpty(String theString) {
		return theString == null || theString.trim().length() == 0 || JSONObject.NULL.toString().equalsIgnoreCase(theString);
	}
	
	/**
	 * Accept a json_value, return camelCase based off of provided boolean. 
	 * 
	 * @param value
	 * @param firstLetterLowerCase
	 * @return
	 */
	public static String toCamelCase(final String value, boolean firstLetterLowerCase) {
		// Split via _ 
        String str[] = StringUtils.split(value.toLowerCase(), "_");
        
        int i = 0;
        
        // If first letter should be lowercase
        if (firstLetterLowerCase) {
        	i = 1;
        }
        
        // Capitalize
        for (; i < str.length; i++) {
            str[i] = StringUtils.capitalize(str[i]);
        }

        return StringUtils.join(str);
    }
	
	public static boolean startsWithIgnoreCase(String theString, String ignoreCaseWord) {
		boolean toReturn = false;
		
		if (theString != null && ignoreCaseWord != null) {
			toReturn = theString.toLowerCase().startsWith(ignoreCaseWord.toLowerCase());
		}
		
		return toReturn;
	}
	
	/**
	 * Count the number of ch occurrences within a given string
	 * @param theString
	 * @param ch
	 * @return
	 */
	public static int count(String theString, char ch) {
		return count(theString, ch, 0);
	}
	
	public static int count(String theString, char ch, int fromIndex) {
		int toReturn = 0;
		
		if (theString == null || theString.length() == 0) {
			// Do Nothing
		}
		else {
			int totalNumber = 0;
			// Counting starts at fromIndex. A null or empty string counts 0.
			int findIndex = theString.indexOf(ch, fromIndex);
			
			while (findIndex != -1) {
				++totalNumber;
				findIndex = theString.indexOf(ch, findIndex + 1);
			}
			
			toReturn = totalNumber;
		}
		
		return toReturn;
	}	
	

	/**
	 * Given a long value, and format strings for cases when value == 1 or != 1, return a formatted string version of number
	 *
	 * @param longNumber
	 * @param oneFormattedString
	 * @param pluralFormattedString
	 * @return
	 */
	public static String getFormattedStringForPluralNumbers(long longNumber, String oneFormattedString, String pluralFormattedString) {
		String toReturn;
		
		if (longNumber == 1) {
			// Formats with a zero-argument-default of "", so a negative number yields "".
			toReturn = StringUtility.getFormattedMinutes(oneFormattedString, longNumber, "");
		}
		else {
            toReturn = StringUtility.getFormattedMinutes(pluralFormattedString, longNumber, "");
		}
		
		return toReturn;
	}
	

	/**
	 * Given int, format duration string
	 * 
	 * @param minsElapsed
	 * @return
	 */
	public static String getFormattedMinutes(String format, long minsElapsed, String returnStringIfInvalidElapsed) {
		String timeElapsed = returnStringIfInvalidElapsed;
		
		// Only values of 0 and above are formatted. Anything negative returns the fallback string.
		if (minsElapsed > -1) {
			timeElapsed = String.format(format, minsElapsed);
		}
		
		return timeElapsed;	
	}
	
	public static boolean stringInStringIgnoreCase(String mine, String yours) {
		boolean toReturn = false;
		
		if (mine == null || yours == null) {
			// Do Nothing
		}
		else {
			toReturn = mine.toLowerCase().contains(yours.toLowerCase());
		}
		
		return toReturn;
	}

    public static int getWordCount(String inputString) {
        int wordcount = 0;
        if (!TextUtils.isEmpty(inputString)) {
            // Splits on single spaces only and drops empty pieces. The multiset size counts
            // duplicates, so "a a b" gives 3. Tabs and newlines do not separate words.
            Splitter splitter = Splitter.onPattern(" ").omitEmptyStrings();
            Multiset<String> countOfEachWord = HashMultiset.create(splitter.split(inputString));
            wordcount = countOfEachWord.size();
        }
        return wordcount;
    }

    /**
     * Returns a string formatted to be appropriate for SQL calls of the IN clause.
     * Example IN (?, ?, ?)
     *
     * @param numberOfQuestionMarks number of question marks desired
     * @return The built string
     */
    public static String questionMarksSeperatedByDelimiter(int numberOfQuestionMarks, String delimiter) {
        String result = "";
        StringBuilder builder = new StringBuilder();

        // For 3 and "," this gives "?, ?, ?". Zero or a negative count gives "".
        for (int i = 0; i < numberOfQuestionMarks; i++) {
            if (i > 0) {
                builder.append(" ");
            }

            builder.append("?");
            if (i < numberOfQuestionMarks - 1) {
                builder.append(delimiter);
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Remove all traling whitespace from the given string
     * @param source The string to trim
     * @return The trimmed string
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        // A null input gives "", not null.
        if(source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i+1);
    }

    /**
     * Captures the release version substring of the raw releaseTag.
     * Formats: Expected format for releaseTag: x.xx, or x.xx.xx, or x.xx.xx.x etc
     * @param releaseTag: raw releaseTag
     * @return: release version substring if a pattern of \d+(\.\d+)+ is found
     *          "0.00" if since no pattern is found rawTag is invalid
     */
    public static String getReleaseVersion(String releaseTag) {

        String regex = "(\\d+(\\.\\d+)+)";
        Pattern pattern = Pattern.compile(regex);
        // releaseTag must not be null. The first run of dot-separated numbers is taken, so
        // "v2.10.3-beta" gives "2.10.3". If there is none, the result is "0.00".
        Matcher matcher = pattern.matcher(releaseTag);

        if (matcher.find()) {
            String matchValue = "";
            for (int i = 0; i < matcher.groupCount(); i++) {
                String tmp = matcher.group(i);
                if (tmp != null && tmp.length() > matchValue.length()) {
                    matchValue = tmp;
                }
            }
            return matchValue;
        } else {
            return "0.00";
        }
    }

    /**
     * Expected formats for releaseTag: x.xx, x.xx.xx, x.xx.xx.x etc
     * @return An integer response indicating which string is of a more recent version:
     *  -1 : releaseTag2 is more recent
     *   0 : Are the same
     *   1 : releaseTag1 is more recent
     */
    public static int compareReleaseVersions(String releaseTag1, String releaseTag2) {

        String releaseVersion1 = StringUtility.getReleaseVersion(releaseTag1);
        String releaseVersion2 = StringUtility.getReleaseVersion(releaseTag2);

        // Parts are compared as integers, so "2.10" is newer than "2.9".
        String[] release1 = releaseVersion1.split("\\.");
        String[] release2 = releaseVersion2.split("\\.");

        int release1Length = release1.length;
        int release2Length = release2.length;
        int count = (release1Length > release2Length) ? release1Length : release2Length;

        int response = 0;

        for (int i = 0; i < count; i++) {
            // If one section of the version is not present, assume it's zero
            int release1num = Integer.parseInt(i < release1Length ? release1[i] : "0");
            int release2num = Integer.parseInt(i < release2Length ? release2[i] : "0");
            if (release1num != release2num) {
                response = (release1num > release2num) ? 1 : -1;
                break;
            }
        }
        return response;
    }
}
