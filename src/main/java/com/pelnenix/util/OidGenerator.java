/*
 * Builds ten-character random identifiers by drawing each character uniformly from a 32-character
 * alphabet, using one static Random seeded with the clock at class load.
 */
package com.pelnenix.util;

import java.util.Random;

public class OidGenerator {
	private static final String acceptableOidCharacters = "bcdefghjklmnpqrstvwxyz1234567890";
	
	private static final int OID_LENGTH = 10;
	
    /**
     * Shared across all calls, so each call advances the same sequence.
     */
    private static Random ran = new Random(System.currentTimeMillis());
    
    public static String generateOidString() {
    	StringBuilder oidSb = new StringBuilder();
    	
    	int oidCharacterLength = acceptableOidCharacters.length();
    	int oidLength = OID_LENGTH;
    	
    	for (int i = 0; i < oidLength; i++) {
    		int nextNum = ran.nextInt(oidCharacterLength);
    		oidSb.append(acceptableOidCharacters.charAt(nextNum));
    	}
    	
    	return oidSb.toString();
    }
}
