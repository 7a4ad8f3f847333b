// Stand-in for the Zenlavo OSS Android util: main-thread check and hand-off.
package com.zenlavo.oss.android.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    private static Handler mainHandler;

    private ThreadUtil() {
    }

    /**
     * True when the calling thread is the main (UI) thread.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the runnable at once when called on the main thread, else posts it to the main looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isOnMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
