/*
 * Every call names the task type, the status and the event oid, using the codes listed above, so
 * an implementation can tell which event and which kind of task a report belongs to. The
 * completion and failure calls also say whether the user started the task.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import java.util.ArrayList;

/**
 * Receives the progress and the outcome of the event download tasks.
 *
 * taskType is 1 for an event download ({@link EventDownloadTask}) and 2 for a big sync
 * ({@link EventBigsyncTask}). status is 0 on completion, 5 on failure, and a progress step (2
 * downloading, 3 unzipping, 4 importing) for updates.
 */
public interface EventDownloadCallback {

    void onDownloadProgressUpdate(int taskType, int status, String eventOid);

    /**
     * @param tableChanged the event database tables that changed, or null when not known
     */
    void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated);

    /**
     * @param exception the cause when one is known, else null
     */
    void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean isUserInitiated);
}
