/*
 * Downloads the selected event's attendee directory from the server one page at a time and stores
 * it in the event database. A static flag lets only one sync run at a time. The handler then
 * starts a producer thread that takes its first URL from saved settings or builds a fresh
 * directory URL. On a device with a small memory class, each page is fetched and saved in turn,
 * and each save requests the next page. Otherwise responses are written to files and queued for a
 * consumer thread that checks and saves them. The stored list of remaining URLs shrinks as pages
 * are saved, so a later run can resume, and stop() ends everything.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSync implements ISyncTask {

    private static final String TAG = AttendeeSync.class.getSimpleName();

    /**
     * Replaced by every constructor call, so getStatusCode and stopAttendeeSync always act on the
     * handler of the most recently constructed instance.
     */
    private static AttendeeHandler handler;
    /**
     * Set in the constructor and read by the handler's threads; true selects the
     * one-page-at-a-time mode, false selects the producer and consumer threads with file hand-off.
     */
    static boolean syncSequentially;
    /**
     * Shared by all instances. It is claimed by sync() through getAndSet and cleared only in
     * stop(); the page loaders check it before each request.
     */
    static final AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * May be shared with the caller. It is read only by checkInterrupt, which runs once before the
     * first request, so later pages never consult it.
     */
    private final AtomicBoolean interrupt;

    public AttendeeSync(){
        this(new AtomicBoolean());
    }

    public AttendeeSync(AtomicBoolean threadKilled) {
        this.interrupt = threadKilled;
        handler = new AttendeeHandler(this);
        // The memory class is in megabytes: a 48 MB device saves pages sequentially, while a 128
        // MB device uses the parallel consumer.
        syncSequentially = getMaxAllowedMemory() <= 64;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // getAndSet claims the run atomically. A second caller only logs, and its replyTo never
        // receives a done message.
        if (!isRunning.getAndSet(true)){
            loadRemoteData(replyTo);
        } else {
            CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
        }
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Returns the per-app heap limit in megabytes reported by ActivityManager.
     */
    private int getMaxAllowedMemory(){
        ActivityManager am = (ActivityManager) ApplicationDelegate.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public int getStatusCode(){
        return handler.getStatusCode();
    }

    public void stopAttendeeSync(){
        handler.stop();
    }

    private void loadRemoteData(Messenger replyTo) throws InterruptedException {
        // In screenshot mode no request is made; stop() clears the running flag and sends the done
        // message straight away.
        if (PreferencesHelper.getIsScreenshotMode()) {
            stopAttendeeSync();
        } else {
            checkInterrupt();
            handler.getEntireAttendeeList(replyTo);
        }
    }

    /**
     * Filled inside the database transaction and read after it; size counts saved rows plus the
     * count returned by the delete of removed attendees.
     */
    static class AttendeeSyncResult{
        long size;
        boolean userAdded;
    }

    public static class AttendeeHandler{
        private static final String TAG = AttendeeHandler.class.getSimpleName();

        /**
         * Carries file paths from response callbacks to the consumer, plus the "THIS_IS_POISON"
         * marker that stop() adds to end the consumer.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        private AttendeeSync attendeeSync;
        
        private Messenger replyTo;
        /**
         * 200 after any successful response, the HTTP status after an error that has a network
         * response, and unchanged when the error carries none.
         */
        int statusCode;
        /**
         * Reset at the start of each run and set by the error listener; while true, the
         * remaining-URL list is neither trimmed nor saved, and loadNextPage() refuses to start.
         */
        boolean hasFailure;

        public AttendeeHandler(){}

        public AttendeeHandler(AttendeeSync attendeeSync){
            this.attendeeSync = attendeeSync;
        }

        public void getEntireAttendeeList(Messenger replyTo) {
            DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            // The table is altered before any thread starts, so every page save sees the updated
            // schema.
            queryHelper.alterAttendeesTable();

            // Receiver of the done message sent when the sync stops.
            this.replyTo = replyTo;

            hasFailure = false;
            // Threads start only after hasFailure is reset, so a failure left over from a previous
            // run cannot block this one.
            setupAttendeesProducerAndConsumer();
        }

         public int getStatusCode(){
            return statusCode;
        }

        private void loadFirstPage(String url) {
            loadNextPage(url, true);
        }

        private void loadNextPage(String url) {
            loadNextPage(url, false);
        }

        private void setupAttendeesProducerAndConsumer() {
            // Clearing drops stale paths and the poison marker left by an earlier stop();
            // otherwise a new consumer would take that marker and quit at once.
            queue.clear();

            AttendeeJsonObjectProducer runnable = new AttendeeJsonObjectProducer();
            Thread thread = new Thread(runnable);
            thread.start();

            // Only the parallel mode needs a consumer; in sequential mode the response task saves
            // each page itself.
            if(!syncSequentially) {
                AttendeeJsonObjectConsumer consumerRunnable = new AttendeeJsonObjectConsumer();
                Thread consumerThread = new Thread(consumerRunnable);
                consumerThread.start();
            }
        }

        /**
         * A positive count notifies observers of the selected event's attendees URI. Any result
         * other than -1 removes the URL from the stored remaining list, which in sequential mode
         * also requests the next page.
         */
        final void saveAndUpdateJSON(final JSONObject obj, String processedUrl) {
            final long recordsUpdated = parseAndHandleResult(obj);
            if (recordsUpdated > 0) {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
                resolver.notifyChange(uri,null);
            }

            if (recordsUpdated != -1L) {
                removeProcessedUrlFromRemaining(processedUrl);
            }
        }

        /**
         * Synchronized on the handler, so page saves from different threads never overlap. The
         * whole page is written in one transaction, and the broadcast is sent only after it, when
         * the current user was among the saved attendees.
         */
        private synchronized long parseAndHandleResult(final JSONObject obj){
            final AttendeeSyncResult result = new AttendeeSyncResult();

            DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            queryHelper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    saveAttendeeList(obj, db, result);
                    return true;
                }
            });

            if (result.userAdded) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
            }

            return result.size;
        }

        /**
         * loadRemainingUrls is true only for the first page, whose response carries the
         * "remaining" array; later pages just save. A cleared running flag or an empty URL ends
         * the sync through stop().
         */
        private void loadNextPage(final String url, final boolean loadRemainingUrls) {
            if (!isRunning.get()) {
                stop();
            } else if(TextUtils.isEmpty(url)) {
                stop();
            } else {
                // Start retrieving the attendee data one page at a time passing off the attendee data
                // to the consumer thread.
                final NetworkQueue.CCJsonObjectRequest jsonObjectRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, url,
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        statusCode = 200;
                        // Parsing and saving move off the callback thread onto the AsyncTask
                        // thread pool, so a large page does not block response delivery.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (syncSequentially) {
                                    // The remaining list is stored before saveAndUpdateJSON runs,
                                    // so removeProcessedUrlFromRemaining finds it and chains to
                                    // the next URL.
                                    if (loadRemainingUrls) {
                                        loadRemainingUrls(response);
                                    }
                                    saveAndUpdateJSON(response, url);
                                } else {
                                    // The page goes to disk and into the queue before the
                                    // remaining requests fan out, so the consumer can start on it
                                    // while more pages download.
                                    queue.add(writeToFile(url, response));
                                    if (loadRemainingUrls) {
                                        loadRemainingUrls(response);
                                    }
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley leaves networkResponse null for failures without an HTTP
                                // reply, such as timeouts or no connection.
                                NetworkResponse response = error.networkResponse;
                                if (response != null){
                                    statusCode = response.statusCode;
                                    CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting attendee directory from server. message="+error.getMessage()+" statusCode="+response.statusCode);
                                } else {
                                    CCLogger.error(TAG, "onErrorResponse:", "encountered error", error);
                                }

                                // The flag is set before stop() so any concurrent trimming of the
                                // remaining list stops. The unsaved URLs stay stored for the next
                                // run.
                                hasFailure = true;
                                stop();
                            }
                        }
                );

                // The header is added only for an authenticated user; otherwise the request goes
                // out without a token.
                if (AuthenticationHelper.isAuthenticated()) {
                    jsonObjectRequest.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
                }

                // A 10000 ms timeout with one retry and multiplier 1.0 gives at most two attempts.
                // Volley grows the retry's timeout by the multiplier, to 20000 ms.
                int timeout = 10000;
                int maxRetries = 1;
                float backOffMultiplier = (float) 1.0;
                RetryPolicy policy = new DefaultRetryPolicy(timeout, maxRetries, backOffMultiplier);
                jsonObjectRequest.setRetryPolicy(policy);

                NetworkQueue.getInstance().addToRequestQueue(jsonObjectRequest);
            }
        }


        /**
         * Runs loadNextPage() off the caller's thread. In parallel mode this thread also holds the
         * one-second pauses between the remaining requests.
         */
        private class AttendeeJsonObjectProducer implements Runnable {
            @Override
            public void run() {
                loadNextPage();
            }
        }

        private class AttendeeJsonObjectConsumer implements Runnable {
            public AttendeeJsonObjectConsumer() {}

            @Override
            public void run() {
                try {
                    // The five-second delay lets pages queue up first. If interrupted, stop() adds
                    // the poison marker, and the loop below drains the queued paths up to it and
                    // then returns.
                    Thread.sleep(5000);
                } catch (InterruptedException dontCare) {
                    stop();
                }

                for(;;) {
                    final String filePath;
                    try {
                        // take() blocks until a path arrives. The loop ends only on the poison
                        // marker or when no event is selected; an interrupt while waiting is
                        // logged and waiting resumes.
                        filePath = queue.take();

                        if (!TextUtils.isEmpty(filePath)) {
                            String oid = Event.getSelectedEventOid();
                            // With no selected event, a page cannot be matched to an event, so the
                            // pending paths are dropped and the sync is ended.
                            if(filePath.equals("THIS_IS_POISON") || TextUtils.isEmpty(oid)) {
                                queue.clear();
                                stop();
                                return;
                            }

                            String jsonString = null;
                            String url = null;
                            File file = new File(filePath);
                            try {
                                if (!TextUtils.isEmpty(oid)) {
                                    FileReader fileReader = new FileReader(file);
                                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                                    StringBuilder stringBuilder = new StringBuilder();

                                    String line;
                                    // Make sure the first line of the file contains an oid that matches the one of the currently selected event.
                                    line = bufferedReader.readLine();
                                    url = line;
                                    if (line.contains(oid)) {
                                        while ((line = bufferedReader.readLine()) != null) {
                                            stringBuilder.append(line);
                                        }

                                        stringBuilder.append("\n");
                                        jsonString = stringBuilder.toString();
                                    }

                                    bufferedReader.close();
                                }
                            } catch (IOException ioException) {
                                CCLogger.error(TAG, "AttendeeJsonObjectConsumer", "Failed to read file.", ioException);
                            } finally {
                                // The file is deleted in every case, whether it was read, rejected
                                // or failed to open.
                                if(!file.delete()) {
                                    CCLogger.warn(TAG, "AttendeeJsonObjectConsumer", "Failed to delete file: path = " + filePath);
                                }
                            }

                            // jsonString stays null after a read failure or an oid mismatch, and
                            // then nothing is saved or trimmed. Otherwise the URL read from the
                            // file is passed on so it can be removed from the remaining list.
                            if (!TextUtils.isEmpty(jsonString)) {
                                try {
                                    saveAndUpdateJSON(new JSONObject(jsonString), url);
                                } catch (JSONException e) {
                                    CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "JSONException : ", e);
                                }
                            }
                        }
                    } catch (InterruptedException ie) {
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "Thread interrupted.", ie);
                    }
                }
            }
        }

        /**
         * Each file is named from the event oid and the current milliseconds and holds the URL
         * line and then the JSON line. The path is returned even when writing fails; the consumer
         * then logs the read error.
         */
        final String writeToFile(String url, JSONObject response) {
            String filename = Event.getSelectedEventOid() + "-" + System.currentTimeMillis();
            String filePath = FilesystemUtil.getFullLocalPathFor(filename, false);

            File file = new File(filePath);
            try {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(url);
                fileWriter.write("\n");
                fileWriter.write(response.toString());
                fileWriter.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onResponse: ", "Failed to write file : status = " + statusCode, e);
            }

            return filePath;
        }

        /**
         * Rebuilds the stored array without every entry equal to processedUrl. For example,
         * ["a","b","c"] with "b" processed saves ["a","c"]. In sequential mode it then requests
         * "a", and an empty result ends the sync. After a failure nothing is saved.
         */
        protected synchronized void removeProcessedUrlFromRemaining(String processedUrl) {
            String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");
            if (!TextUtils.isEmpty(remainingUrlsString)) {
                try {
                    JSONArray remainingUrls = new JSONArray(remainingUrlsString);
                    JSONArray updated = new JSONArray();
                    for (int i = 0; i < remainingUrls.length(); i++) {
                        if (hasFailure) break;

                        String value = remainingUrls.getString(i);
                        if (!value.equals(processedUrl)) {
                            updated.put(remainingUrls.getString(i));
                        }
                    }

                    if (!hasFailure) {
                        EventSetting.saveSettingValueForName(updated, "attendeeRemainingUrls");

                        if (updated.length() == 0) {
                            stop();
                        } else if (syncSequentially) {
                            loadNextPage(updated.getString(0));
                        }
                    }
                } catch (JSONException e) {
                    // Stop the syncing just as if the syncing had completed.
                    stop();
                }
            } else {
                // With no stored list, sequential mode has saved its last page and ends here.
                // Parallel mode has already stopped in loadRemainingUrls.
                if (syncSequentially && !hasFailure) {
                    stop();
                }
            }
        }

        /**
         * Sequential mode requests only the first URL, and later pages are chained from
         * removeProcessedUrlFromRemaining. Parallel mode requests them all, one second apart,
         * until stop() clears the running flag. A JSONException silently ends the fan-out.
         */
        private void loadRemainingUrls(JSONArray remainingUrls){
            try {
                if (syncSequentially) {
                    loadNextPage(remainingUrls.getString(0));
                } else {
                    for (int i = 0; i < remainingUrls.length() && isRunning.get(); i++) {
                        loadNextPage(remainingUrls.getString(i));
                        try {
                            // Throttle the requests a little.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {}
                    }
                }
            } catch (JSONException e) {}
        }

        private void loadRemainingUrls(JSONObject response){
            // The "remaining" array is stored before any request, so a sync cut short resumes from
            // it. A missing or empty array means a single page, and the sync ends.
            JSONArray remainingUrls = response.optJSONArray("remaining");
            if (remainingUrls != null && remainingUrls.length() > 0) {
                EventSetting.saveSettingValueForName(remainingUrls, "attendeeRemainingUrls");
                loadRemainingUrls(remainingUrls);
            } else {
                stop();
            }
        }

        /**
         * Start URLs are tried in order: the stored remaining URLs, then the stored next_sync URL,
         * then a freshly built directory URL. An unparsable remaining list is logged and the next
         * choice is used.
         */
        private void loadNextPage(){
            if (hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
                stop();
            } else {
                String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");
                if (!TextUtils.isEmpty(remainingUrlsString)) {
                    try {
                        JSONArray remainingUrls = new JSONArray(remainingUrlsString);
                        if (remainingUrls.length() > 0) {
                            loadRemainingUrls(remainingUrls);
                            return;
                        }
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message="+e.getMessage());
                    }
                }

                // Check to see if we have already initialized the next sync url in the db.
                String nextSyncUrl = EventSetting.settingValueForName("attendeeNextSync");
                if (TextUtils.isEmpty(nextSyncUrl)) {
                    CompassUriBuilder builder = getAttendeeListUrl();
                    // An uninitialized builder gives no usable URL, so the sync ends without a
                    // request.
                    if (!builder.isInitialized()) {
                        stop();
                        return;
                    }

                    nextSyncUrl = builder.toString();
                }

                loadFirstPage(nextSyncUrl);
            }
        }

       /**
        * The running flag is cleared first, so pending loads and the fan-out loop stop issuing
        * requests. Then the done message goes out, and the poison marker wakes a consumer blocked
        * in take(). Each call adds another marker.
        */
       final void stop(){
           isRunning.set(false);
           // Sends a message indicating the sync is completed.
           SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
           queue.add("THIS_IS_POISON");
        }

        /**
         * Builds the directory URL, adding "secret" only when the selected event is stored locally
         * and has a non-empty secret.
         */
        protected CompassUriBuilder getAttendeeListUrl(){
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);

            String eventOid = Event.getSelectedEventOid();
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null && !TextUtils.isEmpty(event.getEventSecret())){
                builder.appendQueryParameter("secret", event.getEventSecret());
            }

            return builder;
        }

        /**
         * A non-empty next_sync is saved and becomes the start URL of a later run when no
         * remaining URLs are stored. For the display mode, a current "temp_browse" with a new
         * "search_only" keeps "temp_browse", an empty new value deletes the setting, and any other
         * value overwrites it.
         */
        protected void saveAttendeeList(final JSONObject json, SQLiteDatabaseHolder db, AttendeeSyncResult result){
            if (json != null) {
                String next_sync;
                if (!json.isNull("next_sync")) {
                    next_sync = json.optString("next_sync");
                } else {
                    next_sync = null;
                }

                if (!TextUtils.isEmpty(next_sync)) {
                    EventSetting.saveSettingValueForName(next_sync, "attendeeNextSync");
                }

                // Attempt to save this setting. If the EventSetting already exists it will be overwritten. If there is
                // no value for the view mode then delete that setting.

                final String currentValue = EventSetting.settingValueForName("attendee_list_display_mode");
                final String newValue = json.optString("search_view");

                if ("temp_browse".equals(currentValue) && "search_only".equals(newValue)) {
                    // do nothing, temp_browse value overrides search_only.
                } else if (TextUtils.isEmpty(newValue)){
                    EventSetting.deleteSettingForName("attendee_list_display_mode");
                } else {
                    EventSetting.saveSettingValueForName(newValue, "attendee_list_display_mode");
                }

                // Without an attendees array, the result keeps its defaults of 0 and false.
                JSONArray attendees = json.optJSONArray("attendees");
                if (attendees != null) {
                    Date updatedAt = new Date();
                    List<String> removedItemOids = new ArrayList<String>();
                    String ident = User.getInstance().getIdent();

                    result.size = 0;
                    result.userAdded = false;

                    String oid;
                    ContentValues values = new ContentValues();
                    // One ContentValues and one Attendee are reused for the whole page; the values
                    // are cleared before each parse.
                    Attendee attendee = new Attendee();
                    // Process the attendees in reverse order.
                    for (int i = attendees.length() - 1; i >= 0; --i) {
                        try {
                            JSONObject attendeeJson = attendees.getJSONObject(i);
                            oid = attendeeJson.optString("oid");
                            // Entries flagged removed are collected for one batch delete after the
                            // loop. All others are parsed and saved only when isMostRecent() is
                            // true.
                            boolean removed = attendeeJson.optBoolean("removed");

                            if (removed) {
                                removedItemOids.add(oid);
                            } else {
                                values.clear();
                                attendee = Attendee.parseAttendee(attendeeJson, attendee, values);
                                if (attendee != null && attendee.isMostRecent()) {
                                    // userAdded is set when the saved record's ident equals the
                                    // logged-in user's, which triggers the broadcast after the
                                    // transaction.
                                    if (attendee.getIdent().equals(ident)) {
                                        result.userAdded = true;
                                    }

                                    // Every record saved from this page shares one updatedAt time.
                                    attendee.saveWithUpdatedAt(updatedAt);
                                    result.size++;

                                    // A long transaction yields the database lock when another
                                    // thread is waiting and then resumes the page.
                                    db.yieldIfContendedSafely();
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed entry is logged and skipped; the rest of the page is
                            // still processed.
                            CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server " + e.getMessage());
                        }
                    }

                    if (removedItemOids.size() > 0) {
                        String[] removedItemOidsArray = new String[removedItemOids.size()];
                        removedItemOidsArray = removedItemOids.toArray(removedItemOidsArray);
                        // The delete count is added to the saved count. For example, 3 saved and 2
                        // deleted give a size of 5, which triggers the change notification.
                        result.size += Attendee.delete(Attendee.class, removedItemOidsArray);
                    }
                }
            }
        }
    }
}
