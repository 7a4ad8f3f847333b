/*
 * Brings a downloaded event's databases up to date and then records the event as opened.
 * migrateEvent first migrates the downloaded database with the default spec. It then migrates the
 * local database with a NativeSpec and returns the status of the last migration that ran. When the
 * Event row exists, it saves an OpenedEvent for it and, if the game feature is on, fetches and
 * stores game settings.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;

public class EventMigrationTask extends EventBasicOperation {
    private static final String TAG = EventMigrationTask.class.getSimpleName();

    public static EventMigrationTask newInstance(String eventOid) {
        return new EventMigrationTask(eventOid);
    }

    public EventMigrationTask(String eventOid) {
        super(eventOid);
    }

    // migrate this task's event
    public EventDatabaseMigrationUtility.MigrationStatus migrateEvent() {
        return migrateEvent(eventOid);
    }

    /**
     * The local step is skipped unless the downloaded step returns SUCCESS, so a failed first
     * step's status is returned unchanged. The OpenedEvent save below still runs whenever the
     * Event row is found, whatever the status.
     */
    protected EventDatabaseMigrationUtility.MigrationStatus migrateEvent(String eventOid) {

        // downloaded database
        EventDatabaseMigrationUtility.MigrationStatus status = migrateDownloadedDatabase(eventOid);

        if (status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            // local database only if the downloaded database migration succeeded
            status = migrateLocalDatabase(eventOid);
        }

        Event event = Event.findFirstByOid(Event.class, eventOid);
        if (event != null) {
            OpenedEvent openedEvent = new OpenedEvent(event);
            openedEvent.save();

            downloadGameSettings();
        }

        return status;
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateDownloadedDatabase(String eventOid) {
        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateLocalDatabase(String eventOid) {
        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, new MigrationSpec.NativeSpec());
    }

    /**
     * Reads the settings URL from a new OpenedEvent, and an empty or null URL skips the download.
     * An IllegalArgumentException from building or saving the GameJSON is logged as a warning
     * rather than thrown.
     */
    private void downloadGameSettings() {
        if (ApplicationSettings.isFeatureEnabled("game")) {
            OpenedEvent openedEvent = new OpenedEvent();
            String url = openedEvent.getGameSettingsUrl();

            if (!TextUtils.isEmpty(url)) {
                try {
                    //@TODO - should we move this to AsyncTask
                    GameJSON gameJSON = new GameJSON(url);
                    gameJSON.save(ApplicationDelegate.getContext().getContentResolver());
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "downloadGameSettings", "Unable to download game settings - " + e.getMessage());
                }
            }
        }
    }

}
