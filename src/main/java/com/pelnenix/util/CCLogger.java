/*
 * Sends every logging call through one private writer. Each public overload only picks the
 * priority and the tag, which is a given string, a class's simple name or the default, and passes
 * the method, message and throwable on unchanged. The writer joins the method prefix, the message
 * and an optional stack trace into one text and hands it to Log.println in a single call. The
 * class holds no state.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger, written over android.util.Log.
 * <p/>
 * Every level takes the same shapes of arguments: a message alone, a tag and a message, a tag (or
 * the class that logs) with the method name and a message, and the same with a Throwable. The
 * method name, when given, is put before the message, so ("Sync", "start: ", "begun") prints
 * "start: begun" under the tag "Sync". A null message prints as "null" rather than making Log throw.
 */
public class CCLogger {

    /**
     * Tag used when only a message is given.
     */
    private static final String DEFAULT_TAG = "pelnenix";

    /**
     * Only the static methods are meant to be used, and the private constructor keeps instances
     * from being made.
     */
    private CCLogger() {
    }

    // ====================================
    // verbose
    // ====================================

    public static void verbose(String message) {
        // With no tag given, the entry goes under DEFAULT_TAG, with no method prefix and no stack
        // trace.
        write(Log.VERBOSE, DEFAULT_TAG, null, message, null);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, null, message, null);
    }

    public static void verbose(String tag, String method, String message) {
        write(Log.VERBOSE, tag, method, message, null);
    }

    public static void verbose(String tag, String method, String message, Throwable throwable) {
        write(Log.VERBOSE, tag, method, message, throwable);
    }

    public static void verbose(Class<?> clazz, String method, String message) {
        // The tag is the class's simple name, so a nested class Outer.Inner logs as "Inner", and a
        // null class falls back to DEFAULT_TAG.
        write(Log.VERBOSE, tagFor(clazz), method, message, null);
    }

    public static void verbose(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.VERBOSE, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // debug
    // ====================================

    public static void debug(String message) {
        write(Log.DEBUG, DEFAULT_TAG, null, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, null, message, null);
    }

    public static void debug(String tag, String method, String message) {
        write(Log.DEBUG, tag, method, message, null);
    }

    public static void debug(String tag, String method, String message, Throwable throwable) {
        write(Log.DEBUG, tag, method, message, throwable);
    }

    public static void debug(Class<?> clazz, String method, String message) {
        write(Log.DEBUG, tagFor(clazz), method, message, null);
    }

    public static void debug(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.DEBUG, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // log (general messages, written at the debug level)
    // ====================================

    public static void log(String message) {
        // Output is identical to debug(message), since both use Log.DEBUG and the default tag, so
        // the two families cannot be told apart in the log.
        write(Log.DEBUG, DEFAULT_TAG, null, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, null, message, null);
    }

    public static void log(String tag, String method, String message) {
        write(Log.DEBUG, tag, method, message, null);
    }

    public static void log(String tag, String method, String message, Throwable throwable) {
        write(Log.DEBUG, tag, method, message, throwable);
    }

    public static void log(Class<?> clazz, String method, String message) {
        write(Log.DEBUG, tagFor(clazz), method, message, null);
    }

    public static void log(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.DEBUG, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // info
    // ====================================

    public static void info(String message) {
        write(Log.INFO, DEFAULT_TAG, null, message, null);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, null, message, null);
    }

    public static void info(String tag, String method, String message) {
        write(Log.INFO, tag, method, message, null);
    }

    public static void info(String tag, String method, String message, Throwable throwable) {
        write(Log.INFO, tag, method, message, throwable);
    }

    public static void info(Class<?> clazz, String method, String message) {
        write(Log.INFO, tagFor(clazz), method, message, null);
    }

    public static void info(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.INFO, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // warn
    // ====================================

    public static void warn(String message) {
        write(Log.WARN, DEFAULT_TAG, null, message, null);
    }

    public static void warn(String tag, String message) {
        // A null tag in any of the string overloads is not an error, because write replaces it
        // with DEFAULT_TAG.
        write(Log.WARN, tag, null, message, null);
    }

    public static void warn(String tag, String method, String message) {
        write(Log.WARN, tag, method, message, null);
    }

    public static void warn(String tag, String method, String message, Throwable throwable) {
        write(Log.WARN, tag, method, message, throwable);
    }

    public static void warn(Class<?> clazz, String method, String message) {
        write(Log.WARN, tagFor(clazz), method, message, null);
    }

    public static void warn(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.WARN, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // error
    // ====================================

    public static void error(String message) {
        // The levels differ only in the priority passed, and the text is formatted the same way at
        // every level.
        write(Log.ERROR, DEFAULT_TAG, null, message, null);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, null, message, null);
    }

    public static void error(String tag, String method, String message) {
        write(Log.ERROR, tag, method, message, null);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        write(Log.ERROR, tag, method, message, throwable);
    }

    public static void error(Class<?> clazz, String method, String message) {
        write(Log.ERROR, tagFor(clazz), method, message, null);
    }

    /**
     * As in every four-argument overload, the throwable's stack trace is written below the message
     * under the same tag.
     */
    public static void error(Class<?> clazz, String method, String message, Throwable throwable) {
        write(Log.ERROR, tagFor(clazz), method, message, throwable);
    }

    // ====================================
    // Private methods
    // ====================================

    private static String tagFor(Class<?> clazz) {
        // The simple name leaves the package out of the tag, so com.pelnenix.util.CameraHandler
        // logs as "CameraHandler".
        return clazz != null ? clazz.getSimpleName() : DEFAULT_TAG;
    }

    /**
     * Builds the whole entry first, so the prefix, message and trace reach Log together at one
     * priority.
     */
    private static void write(int priority, String tag, String method, String message, Throwable throwable) {
        StringBuilder text = new StringBuilder();
        if (method != null) {
            text.append(method);
            // "start: " and "start" both read well before the message.
            if (!method.endsWith(" ")) {
                // For the message "begun", the method "start" gives "start begun", while "start: "
                // already ends in a space and gives "start: begun".
                text.append(' ');
            }
        }
        text.append(message);
        if (throwable != null) {
            // The trace starts on its own line after the message, and Log.getStackTraceString
            // includes the chain of causes.
            text.append('\n').append(Log.getStackTraceString(throwable));
        }
        // Log.println takes the priority as an int, which lets one method serve every level, and a
        // null tag is replaced here because the wrappers pass tags through unchecked.
        Log.println(priority, tag != null ? tag : DEFAULT_TAG, text.toString());
    }
}
