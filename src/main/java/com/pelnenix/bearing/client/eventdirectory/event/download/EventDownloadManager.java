/*
 * Coordinates event download work: requests are dispatched by task type, and prepare-event tasks
 * run one at a time on a single-thread executor while being tracked by oid in mDownloaderMap.
 * Bigsync tasks each get their own thread. Download state is mirrored in EventCache as "queued" or
 * "pausedDownload" entries, and cancelling removes the entry. The manager is itself the callback
 * for every task and fans each report out to its registered listeners. It drops the task from the
 * map when it completes or fails, so the same oid can be requested again.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class that can be accessed as a singleton.  It runs the event download tasks and forwards their status to
 * the registered {@link EventDownloadCallback}s, and handles pause and cancel requests.
 */
public class EventDownloadManager implements EventDownloadCallback{

    /**
     * Guarded by the instance lock; reports are sent to a copy, so listeners can add or remove
     * themselves during a report.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<>();
    private static EventDownloadManager instance;
    /**
     * Keyed by event oid in insertion order; a present key blocks a duplicate prepare request.
     */
    protected Map<String, EventDownloadTask> mDownloaderMap = new LinkedHashMap<>();
    /**
     * Because there is only one thread, queued prepare tasks run in submission order, one at a
     * time.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private EventDownloadManager(){
    }
    public static EventDownloadManager getInstance(){
        if(instance == null){
            synchronized (EventDownloadManager.class){
                instance = new EventDownloadManager();
            }
        }
        return instance;
    }
    /**
     * Only types 3 and 4 are handled; any other type is ignored silently.
     */
    public void executeTask(EventDownloadRequest taskDescription) {
        switch (taskDescription.getTaskType()){
            case 3: // prepare event
                executePrepareEvent(taskDescription);
                break;
            case 4: // bigsync
                executeBisSyncTask(taskDescription.getEventOid(),taskDescription.getDatabaseUrl(), taskDescription.isUserInitiated());
                break;
        }
    }
    public synchronized void executePrepareEvent(EventDownloadRequest taskDescription) {
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, taskDescription.getEventOid());
        // A second request for an oid already in the map is ignored, though the metric above is
        // still logged.
        if (!mDownloaderMap.containsKey(taskDescription.getEventOid())) {
            JSONObject eventJSON = taskDescription.getEventJSON();
            // Without event JSON, a minimal object holding only the oid and a queued flag is
            // cached.
            if (eventJSON == null) {
                eventJSON = new JSONObject();
                try {
                    eventJSON.put("oid", taskDescription.getEventOid());
                    eventJSON.put("flag", "queued");
                } catch (JSONException e) {
                    //do nothing
                }
            }
            // The event is cached as queued before submission, so the flag exists while the task
            // waits behind others.
            EventCache.getInstance().addEventToCache(eventJSON, "queued");
            AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, taskDescription.getEventOid());
            EventDownloadTask task = new EventDownloadTask(taskDescription, this);
            mDownloaderMap.put(taskDescription.getEventOid(), task);
            executeEventDownloadTask(task);
        }
    }

    protected void executeEventDownloadTask(EventDownloadTask task) {
        mExecutorService.execute(task);
    }

    public void executeBisSyncTask(String eventOid, String eventDatabaseUrl, boolean isUserInitiated) {
        // Bigsync tasks are never put in mDownloaderMap, so pause and cancel requests do not reach
        // them.
        new Thread(new EventBigsyncTask(eventOid, eventDatabaseUrl, this, isUserInitiated)).start();
    }



    /**
     * Membership uses equals, so adding the same listener twice has no effect.
     */
    public synchronized void addCallback(EventDownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(EventDownloadCallback callback) {
        callbacks.remove(callback);
    }



    /** Pauses the download of the given event if it is running, and marks the cached event as paused.
     *
     * @param eventOid The oid of the event to pause.
     */
    public synchronized void pauseDownload(String eventOid) {
        EventDownloadTask task;
        // When no task is tracked for the oid, only the cached flag below changes.
        if (mDownloaderMap.containsKey(eventOid)) {
            task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.pause();
            }
            mDownloaderMap.remove(eventOid);
        }
        JSONObject event = EventCache.getInstance().getCachedEvent(eventOid);
        if (event != null) {
            EventCache.getInstance().addEventToCache(event, "pausedDownload");
        }
    }

    /**
     * Cancelling removes the event from EventCache even when no task was tracked.
     */
    public synchronized void cancelDownload(String eventOid) {
        EventDownloadTask task;
        if (mDownloaderMap.containsKey(eventOid)) {
            task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.cancel();
            }
            mDownloaderMap.remove(eventOid);
        }
        EventCache.getInstance().removeEventFromCache(eventOid);
    }
    /**
     * Pauses every tracked task and flags each one's cached event as pausedDownload. The map is
     * then emptied, so new prepare requests for those oids are accepted.
     */
    public synchronized void pauseAllDownloads(){
        for(EventDownloadTask task : mDownloaderMap.values()){
            if(task != null){
                task.pause();
            }
            if (!TextUtils.isEmpty(task.eventOid)) {
                String eventOid = task.eventOid;
                JSONObject event = EventCache.getInstance().getCachedEvent(eventOid);
                if (event != null) {
                    //set each to paused and save the state of all downloads paused
                    EventCache.getInstance().addEventToCache(event, "pausedDownload");
                }
            }
        }
        mDownloaderMap.clear();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
        ArrayList<EventDownloadCallback> listeners;
        // Listeners are copied under the lock and called outside it, so the manager's lock is not
        // held while listeners run.
        synchronized (this) {
            listeners = new ArrayList<>(callbacks);
        }
        for(int i = 0; i < listeners.size(); i++){
            listeners.get(i).onDownloadProgressUpdate(taskType, status, eventOid);
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated) {
        ArrayList<EventDownloadCallback> listeners;
        synchronized (this) {
            // Removing the oid first lets the same event be prepared again.
            mDownloaderMap.remove(eventOid);
            listeners = new ArrayList<>(callbacks);
        }
        for(int i = 0; i < listeners.size(); i++){
            listeners.get(i).onDownloadCompleted(taskType, status, eventOid, tableChanged, isUserInitiated);
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean isUserInitiated) {
        ArrayList<EventDownloadCallback> listeners;
        synchronized (this) {
            mDownloaderMap.remove(eventOid);
            // A DownloadException from any task also pauses every other tracked download; other
            // exceptions affect only this oid.
            if (exception instanceof DownloadException) {
                pauseAllDownloads();
            }
            listeners = new ArrayList<>(callbacks);
        }
        for(int i = 0; i < listeners.size(); i++){
            listeners.get(i).onDownloadFailed(taskType, status, eventOid, exception, isUserInitiated);
        }
    }
}
