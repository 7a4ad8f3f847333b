/*
 * Shows a Toast with the application context from any thread by posting the display onto the main
 * thread; the text is fixed when the object is built.
 */
package com.pelnenix.util;

import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.zenlavo.oss.android.util.ThreadUtil;

/**
 * Launch Toast on the main thread
 */
public class ThreadSafeToast {
    private String message;
    private int duration;

    public ThreadSafeToast(String msg, int length) {
        message = msg;
        duration = length;
    }

    public ThreadSafeToast(int msgId, int length) {
        // The resource ID is resolved to text here, on the constructing thread, not when shown.
        message = ApplicationDelegate.getContext().getResources().getString(msgId);
        duration = length;
    }

    public void show() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationDelegate.getContext(), message, duration).show();
            }
        });
    }
}
