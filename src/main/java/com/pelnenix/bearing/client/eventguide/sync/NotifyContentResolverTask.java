/*
 * Runs the post-sync refresh steps in order on a background thread, then finishes the sync on the
 * main thread through the handler's downsyncManager.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.util.CCLogger;

/**
 * Finishes a successful big sync: the event database was replaced, so the cached metadata and
 * theme are reloaded, the reminders are moved to the new session times, the lists are told to
 * reload, and then the sync is finished as a successful big sync.
 */
class NotifyContentResolverTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = NotifyContentResolverTask.class.getSimpleName();

    final BigSyncMessageHandler handler;
    final EventDownloadResponse downloadResponse;

    NotifyContentResolverTask(BigSyncMessageHandler handler, EventDownloadResponse downloadResponse) {
        this.handler = handler;
        this.downloadResponse = downloadResponse;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A runtime failure stops the remaining steps but is only logged. onPostExecute still
        // runs, and the sync is still finished with both flags true.
        try {
            EntityMetadata.invalidateCache();
            Theme.refreshCachedThemeJson();
            String eventOid = Event.getSelectedEventOid();
            // With no selected event there are no reminders to move, and the remaining steps still
            // run.
            if (eventOid != null) {
                Reminder.updateAllReminders(eventOid);
            }
            // Runs after the caches are reloaded and the reminders moved, so observers that reload
            // see the new data.
            handler.downsyncManager.notifyContentResolverForBigSync();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "doInBackground", "failed to refresh after the big sync: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handler.downsyncManager.finishSync(true, true);
    }
}
