// Stand-in for the polling SDK: switches for the SDK's verbose and error logging.
package com.zenlavo.pollingsdk.utils;

public final class Logger {

    /** Verbose logging. */
    public static boolean V = false;
    /** Error logging. */
    public static boolean E = true;

    private Logger() {
    }
}
