/*
 * Parses a rectangle written as "{{x, y}, {width, height}}" into an Android Rect, turning size
 * into right and bottom edges; null, or a string without exactly three '{' and three '}', yields
 * an empty Rect at zero.
 */
package com.pelnenix.util;

import android.graphics.Rect;

import java.util.StringTokenizer;

public class GeometryUtility {
	public Rect rectangleFromString(String theString) {		
		Rect toReturn;
		
		if (theString == null) {
			toReturn = new Rect();
		}
		else {
			int x = 0;
			int y = 0;
			int width = 0;
			int height = 0;
		
			if (StringUtility.count(theString, '{') == 3 && StringUtility.count(theString, '}') == 3) {
				String rectValues = theString.replaceAll("[{]", "").replaceAll("[}]", "");
				StringTokenizer tok = new StringTokenizer(rectValues, ",");
			
				if (tok.hasMoreElements()) {
					x = Integer.parseInt(tok.nextToken().trim());
					y = Integer.parseInt(tok.nextToken().trim());
					width = Integer.parseInt(tok.nextToken().trim());
					height = Integer.parseInt(tok.nextToken().trim());
				}
			}	
			
			// E.g. "{{10, 20}, {30, 40}}" gives Rect(10, 20, 40, 60).
			toReturn = new Rect(x, y, x + width, y + height);
		}
		
        return toReturn;
	}
	
}
