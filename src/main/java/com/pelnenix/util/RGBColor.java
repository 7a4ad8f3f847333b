/*
 * Parses colour strings into ARGB ints and derives variants from them. colorFromString takes the
 * decimal path when the string contains a comma and the hex path otherwise. Both paths signal bad
 * input with NumberFormatException, which colorFromString turns into 0 after a warning. The
 * remaining helpers work only on ints: they compare RGB, judge brightness, darken in HSV and
 * replace alpha.
 */
package com.pelnenix.util;

import android.graphics.Color;

/**
 * Colour helpers. Colours are packed ARGB ints, as android.graphics.Color uses them.
 */
public final class RGBColor {

    /**
     * Perceived brightness (0 to 1) below which a colour counts as dark.
     */
    private static final double DARK_THRESHOLD = 0.5;

    /**
     * How much darken keeps of the brightness.
     */
    private static final float DARKEN_FACTOR = 0.8f;

    private RGBColor() {
    }

    /**
     * Reads a colour as the server and the app settings write it: hex with or without a leading
     * '#' or "0x" ("#1A2B3C", "1a2b3c", "#ABC", "#801A2B3C" with alpha first), or decimal
     * components "26,43,60" (optionally with alpha last as 0-255 or 0-1, or wrapped as
     * "rgb(...)" / "rgba(...)").
     *
     * @return the colour, or 0 (no colour) when the string is null, empty or unreadable
     */
    public static int colorFromString(String rgbString) {
        if (rgbString == null) {
            return 0;
        }
        String s = rgbString.trim();
        if (s.length() == 0) {
            return 0;
        }

        try {
            // A comma is the only sign of the decimal form, so "rgb(26)" has no comma, goes to
            // fromHex and fails there, giving 0.
            if (s.indexOf(',') >= 0) {
                return fromComponents(s);
            }
            return fromHex(s);
        } catch (NumberFormatException e) {
            CCLogger.warn(RGBColor.class, "colorFromString", "cannot read colour " + rgbString);
            return 0;
        }
    }

    /**
     * True when the two colours have the same red, green and blue; alpha is not compared.
     */
    public static boolean matches(int color, int otherColor) {
        // Masking with 0x00FFFFFF drops the alpha byte; e.g. 0x801A2B3C matches 0xFF1A2B3C.
        return (color & 0x00FFFFFF) == (otherColor & 0x00FFFFFF);
    }

    /**
     * True when the colour's perceived brightness is below one half, so light text or icons
     * should be drawn on it.
     */
    public static boolean isDark(int color) {
        // Each channel is weighted by how bright it looks. Pure red gives 0.299 and so counts as
        // dark, while pure green gives 0.587 and does not.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255d;
        return brightness < DARK_THRESHOLD;
    }

    /**
     * A darker shade of the colour (its HSV value times 0.8), alpha kept; used for pressed states.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value component is scaled, so hue and saturation stay the same; e.g. a value of
        // 1.0 becomes 0.8.
        hsv[2] = hsv[2] * DARKEN_FACTOR;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour with its alpha set to factor (clamped to 0..1) times 255.
     */
    public static int adjustAlpha(int color, float factor) {
        if (factor > 1) {
            factor = 1;
        }
        if (factor < 0) {
            factor = 0;
        }
        // For example, a factor of 0.5 gives round(127.5) = 128.
        int alpha = Math.round(255 * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    // ====================================
    // Private methods
    // ====================================

    private static int fromHex(String s) {
        String hex = s;
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }

        // Shorthand is expanded before the length checks below, so "#ABC" becomes "AABBCC" and
        // then gets full alpha.
        if (hex.length() == 3) {
            // "ABC" is "AABBCC"
            StringBuilder longHex = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                longHex.append(hex.charAt(i)).append(hex.charAt(i));
            }
            hex = longHex.toString();
        }

        // The text is parsed as a long because eight hex digits can exceed Integer.MAX_VALUE. The
        // cast back to int keeps the low 32 bits, so "801A2B3C" gives the int 0x801A2B3C.
        long value = Long.parseLong(hex, 16);
        if (hex.length() == 6) {
            // Six digits carry no alpha, so 0xFF is ORed into the top byte; e.g. "1A2B3C" becomes
            // 0xFF1A2B3C.
            return (int) (0xFF000000L | value);
        } else if (hex.length() == 8) {
            return (int) value;
        }
        // Hex strings of any other length, such as "1A2B", end here and give 0 in colorFromString.
        throw new NumberFormatException("not a colour: " + s);
    }

    private static int fromComponents(String s) {
        String body = s;
        int open = body.indexOf('(');
        if (open >= 0) {
            int close = body.lastIndexOf(')');
            // Only the text between the first '(' and the last ')' is kept, and any prefix such as
            // "rgba" is dropped with what comes before the bracket. With no closing bracket, the
            // text runs to the end.
            body = body.substring(open + 1, close > open ? close : body.length());
        }

        String[] parts = body.split(",");
        // Three parts are red, green and blue, and a fourth adds alpha; e.g. "1,2" and "1,2,3,4,5"
        // are both rejected.
        if (parts.length < 3 || parts.length > 4) {
            throw new NumberFormatException("not a colour: " + s);
        }

        int red = component(parts[0]);
        int green = component(parts[1]);
        int blue = component(parts[2]);
        int alpha = 255;
        if (parts.length == 4) {
            String a = parts[3].trim();
            // The alpha is parsed as a double so fractions are allowed; e.g. "0.5" and "128" both
            // end as alpha 128, and "300" is clamped to 255.
            double alphaValue = Double.parseDouble(a);
            // Up to 1 is a fraction ("0.5", "1"); above it is 0-255 ("128")
            alpha = alphaValue <= 1 ? clamp((int) Math.round(alphaValue * 255)) : clamp((int) Math.round(alphaValue));
        }
        return Color.argb(alpha, red, green, blue);
    }

    private static int component(String part) {
        // Decimals are rounded and out-of-range values are clamped; e.g. "26.6" gives 27 and "-4"
        // gives 0.
        return clamp((int) Math.round(Double.parseDouble(part.trim())));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
