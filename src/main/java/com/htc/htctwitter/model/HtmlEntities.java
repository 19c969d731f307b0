package com.htc.htctwitter.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlEntities {
	
	/**
	 * Only decimal forms match. Hex forms such as "&#x41;" pass through unchanged.
	 */
	private static final Pattern numericEntityPattern =	Pattern.compile("&#[0-9]+;");
	/**
	 * Names must be lowercase, so "&AMP;" is left as it is.
	 */
	private static final Pattern namedEntityPattern =	Pattern.compile("&[a-z]+;");
	
	private static HashMap<String, String> namedEntities = new HashMap<String, String>();
	
	static {
		namedEntities.put("&lt;", "<");
		namedEntities.put("&gt;", ">");
		namedEntities.put("&amp;", "&");
		namedEntities.put("&quot;", "\"");
		namedEntities.put("&nbsp;", " ");
		namedEntities.put("&reg;", "\u00ae");
		namedEntities.put("&copy;", "\u00a9");
		namedEntities.put("&euro;", "\u20ac");
	}
	
	public static String lookupEntity(String entity) {
		return namedEntities.get(entity);
	}
	
	/** Replaces the named entity at the first '&' from iStart, then continues after it. */
	final public static String decodeNamedEntitiesFrom(String s, int iStart) {
        // Stops at the first '&' whose text up to the next ';' is not in the table, so later
        // entities in s stay encoded. Restarting at iAmp + 1 skips the inserted character, so
        // "&amp;lt;" becomes "&lt;", not "<".
        int iAmp = s.indexOf("&", iStart);
        if (iAmp >= 0) {
        	int iSemicolon = s.indexOf(";", iAmp);
        	if (iSemicolon > iAmp) {
        		String strNamedEntity = s.substring(iAmp, iSemicolon + 1);
        		String strReplacement = namedEntities.get(strNamedEntity);
        		if (!TextUtils.isEmpty(strReplacement)) {
        			String newString = new StringBuffer()
        			.append(s.substring(0, iAmp))
        			.append(strReplacement)
        			.append(s.substring(iSemicolon + 1))
        			.toString();
        			return decodeNamedEntitiesFrom(newString, iAmp + 1);
        		}
        	}
        }
        return s;
	}
    
	/** Converts numeric and named HTML entities to their equivalent characters*/
	public static String decodeAllEntities(String strSrc) {
		// "\r\n" pairs are dropped first. Numeric entities are decoded before named ones, so
		// "&#38;lt;" ends up as "<". A null strSrc throws NullPointerException.
		StringBuilder tStr = replaceNumericEntities(strSrc.replaceAll("\r\n", ""));
		return replaceNamedEntities(tStr.toString()).toString();
	}
	
	private static StringBuilder replaceNamedEntities(String strSrc) {
		Matcher matcher = namedEntityPattern.matcher(strSrc);
		int iLastEntityEndPos = 0;
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String strNamedEntity = matcher.group();
			if (matcher.start() > iLastEntityEndPos) {
				sb.append(strSrc.subSequence(iLastEntityEndPos, matcher.start()));
			}
			iLastEntityEndPos = matcher.end();
			
			String strReplacement = lookupEntity(strNamedEntity);
			if (strReplacement == null) {	//not found in lookup table
				strReplacement = strNamedEntity;
			}
			sb.append(strReplacement);
		}
		
		if (iLastEntityEndPos < strSrc.length()) {
			sb.append(strSrc.subSequence(iLastEntityEndPos, strSrc.length()));
		}
		return sb;
	}
	
	private static StringBuilder replaceNumericEntities(String strSrc) {
		Matcher matcher = numericEntityPattern.matcher(strSrc);
		int iLastEntityEndPos = 0;
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String strNumericEntity = matcher.group();
			if (matcher.start() > iLastEntityEndPos) {
				sb.append(strSrc.subSequence(iLastEntityEndPos, matcher.start()));
			}
			iLastEntityEndPos = matcher.end();
			
			// Example: "&#65;" gives "65" and then "A". Values above 0x10FFFF make toChars throw
			// IllegalArgumentException. Digits beyond int range make parseInt throw
			// NumberFormatException.
			int iUnicode = Integer.parseInt(strNumericEntity.substring(2, strNumericEntity.length() - 1));
			char[] chars = Character.toChars(iUnicode);
			
			sb.append(new String(chars));
		}
		
		if (iLastEntityEndPos < strSrc.length()) {
			sb.append(strSrc.subSequence(iLastEntityEndPos, strSrc.length()));
		}
		return sb;
	}
}
