/*
 * Replays one event's cached HTTP requests once a minute on a background daemon timer.
 * startRetryTask keeps at most one static Timer and task alive, stopping the old pair before it
 * schedules a new one, and stopRetryTask cancels both. Each run sends the stored requests
 * synchronously and asks the callback whether a failure should stay queued. Any other result is
 * posted to the main thread through callbackHandler, and its entry is deleted.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.Timer;
import java.util.TimerTask;

public class HttpRetryTask extends TimerTask {
    private static final String TAG = HttpRetryTask.class.getSimpleName();
    private static Timer retryTimer;
    private static HttpRetryTask retryTask;
    /**
     * Bound to the main looper, so callbacks run on the UI thread rather than on the timer thread
     * that produced the result.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CallbackIntention intention = (CallbackIntention)msg.obj;
            intention.process();
            return true;
        }
    });
    private final String eventOid;

    public HttpRetryTask(String eventOid) {
        this.eventOid = eventOid;
    }

    public static void startRetryTask(String eventOid) {
        if (retryTimer != null) {
            stopRetryTask();
        }
        retryTimer = new Timer(true);
        retryTask = new HttpRetryTask(eventOid);
        // A delay of 0 runs the first pass at once; later passes follow every 60,000 ms.
        retryTimer.schedule(retryTask, 0, DateUtils.MINUTE_IN_MILLIS);
    }

    public static void stopRetryTask() {
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * The actual task to execute.
     */
    @Override public void run() {
        // An offline pass does nothing and leaves every entry for the next minute.
        if (!NetworkAvailabilityCheck.isOnline()) {
            return;
        }
        for (CachedHttpRetry entry: CachedHttpRetry.entries(ApplicationDelegate.getContext(), eventOid)) {
            HttpRequest request = CompassHttpClient.recreateRequest(entry);
            // Blocks the timer thread until the request finishes or times out.
            HttpResult result = request.waitForResponse();
            HttpDispatch.Callback callback = HttpDispatch.getCallbackFromName(entry.callbackClassName());
            if ((result instanceof ErrorHttpResult) && callback != null) {
                // A retry verdict ends the whole pass, so this entry and every later one wait for
                // the next run.
                if (callback.shouldRetry(request, (ErrorHttpResult)result)) {
                    // don't delete since it's going to get retried again.
                    return;
                }
            }

            // not retried; deliver the result and drop the entry.
            if (callback != null) {
                callbackHandler.sendMessage(Message.obtain(callbackHandler, 0, new CallbackIntention(callback, request, result)));
            }
            entry.delete(ApplicationDelegate.getContext());
        }

    }

    private static class CallbackIntention {
        private HttpRequest request;
        private HttpResult result;
        private HttpDispatch.Callback callback;

        CallbackIntention(HttpDispatch.Callback callback, HttpRequest request, HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        /**
         * A result that is neither an error nor JSON reaches no callback. Exceptions thrown by the
         * callback are logged so they do not escape into the main looper.
         */
        void process() {
            try {
                if (result instanceof ErrorHttpResult) {
                    callback.onError(request, (ErrorHttpResult) result);
                } else if (result instanceof JsonHttpResult) {
                    callback.onComplete(request, (JsonHttpResult) result);
                }
            } catch (Exception e) {
                CCLogger.error(
                        HttpRetryTask.TAG, "processCallback",
                        "Crash in network response handler", e);
            }
        }
    }
}
