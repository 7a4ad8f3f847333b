package com.pelnenix.util;

public class NumberFormatter {

    /**
     * Format the float by rounding it to the nearest half
     * and not showing any decimal places if it's a whole number
     * @param value The float to format
     * @return Formatted number
     */
    public static String formatFloat(float value) {
        // Round to the nearest half
        value = (float)Math.round(value * 2)/2;

        // Math.round rounds halves up: 2.3 becomes 2.5 and prints "2.5", while 2.2 becomes 2.0 and
        // prints "2".
        if (value == (long) value) {
            return String.format("%d", (long) value);
        }
        else {
            return String.format("%s", value);
        }
    }
}
