/*
 * Refreshes the selected event's data from the server as one sync task. sync records the reply
 * Messenger and then starts a GET request. For a regular event it fetches the full event with
 * timeframe all. For a preview event it adds the access token, a preview flag and the timeline
 * timeframe. The Volley response is processed on a background AsyncTask, and a done message is
 * sent when that finishes or when the request fails. A shared AtomicBoolean lets another holder of
 * the flag request interruption, which checkInterrupt turns into an InterruptedException.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.AsyncTask;
import android.os.Messenger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.InternetService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventSync implements ISyncTask {
    static final String TAG = EventSync.class.getSimpleName();

    String TIMEFRAME_VALUE_TIMELINE = "timeline";
    String TIMEFRAME = "timeframe";

    Messenger replyTo;
    /**
     * The flag object comes from the constructor's caller, who keeps a reference and can set it as
     * well.
     */
    private final AtomicBoolean interrupt;

    public EventSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException {
        // Kept in a field because done messages are sent later from the request and AsyncTask
        // callbacks, not from this call.
        replyTo = messenger;

        Event event = Event.getSelectedEvent();
        // With no selected event there is nothing to fetch, so done is reported at once.
        if (event == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else {
            if(!event.isPreview()) {
                CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                compassUriBuilder.appendPath(event.getOid());
                compassUriBuilder.appendQueryParameter("timeframe", "all");
                String theUrl = compassUriBuilder.toString();

                updateEvents(theUrl);

            } else
            {
                loadPreviewEvents();
            }

            // The check runs after the fetch has been handed off. An interruption raises
            // InterruptedException here, but the request's callbacks still send their done
            // message.
            checkInterrupt();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    protected void loadPreviewEvents() {
        Event event = Event.getSelectedEvent();
        // Preview loading needs both a selected event and a user allowed to preview. Otherwise
        // done is sent without any request, so the caller is not left waiting.
        if (User.getInstance().canPreviewEvents() && event != null) {
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            compassUriBuilder.appendPath(event.getOid());
            compassUriBuilder.appendAccessToken()
                             .appendQueryParameter("preview", "preview");
            compassUriBuilder.appendQueryParameter(TIMEFRAME, TIMEFRAME_VALUE_TIMELINE);
            String theUrl = compassUriBuilder.toString();
            updateEvents(theUrl, true);
        } else {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    private void updateEvents(String theUrl) {
        updateEvents(theUrl, false);
    }

    private void updateEvents(String theUrl, final boolean loadingPreviewEvents)
    {
        // Both the success path and the error listener end by sending done, so the caller learns
        // the task finished whether the request succeeds or fails.
        NetworkQueue.CCStringRequest request = new NetworkQueue.CCStringRequest(Request.Method.GET, theUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {


                AsyncTask<Void, Void, Void> deserializeTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        // Process the received event data off the main thread
                        if (loadingPreviewEvents) {
                            InternetService.getInstance().processSyncPreviewApiResult(response);
                        } else {
                            InternetService.getInstance().processSyncApiResult(response);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
                    }
                };

                // THREAD_POOL_EXECUTOR lets this processing run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                Executor ex = AsyncTask.THREAD_POOL_EXECUTOR;
                deserializeTask.executeOnExecutor(ex);

                // Done is sent from onPostExecute, after the background work has stored the event data.
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is not retried. It reports done with the default result code 0,
                // the same code a success sends.
                SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
            }
        });

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Checks if we should be halting thread execution. If so it will raise a interrupted exception which
     * will cause the thread to gracefully kill itself.
     * @throws InterruptedException
     */
    public void checkInterrupt() throws InterruptedException {
        if(interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
