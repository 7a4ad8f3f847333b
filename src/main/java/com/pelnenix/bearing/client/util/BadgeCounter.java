package com.pelnenix.bearing.client.util;

public class BadgeCounter {

    /**
     * Turns a count into badge text: 0 or less gives "", 1 to 99 are shown as they are, and 100 or
     * more gives "99+".
     */
    public static String getCountString(int initialCount) {

        int finalCount = 99;
        String badgeString = "";

        if (initialCount <= 0) {
            badgeString = "";
        } else if (initialCount <= finalCount) {
            badgeString = Integer.toString(initialCount);
        } else {
            badgeString = finalCount + "+";
        }

        return badgeString;
    }
}
