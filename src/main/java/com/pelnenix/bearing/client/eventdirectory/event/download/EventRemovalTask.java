/*
 * Removes a downloaded event from the device and resets everything tied to it. removeEvent closes
 * the event database, then deletes the asset folder, the database folder and the temp files. It
 * then marks the Event row as not downloaded and clears per-event tokens, the current player,
 * listeners, notification subscriptions and theme context. Finally it notifies observers of the
 * events URI, deletes the stored database password key and removes the event's app index entry.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.io.File;

public class EventRemovalTask extends EventBasicOperation {

    private static final String TAG = EventRemovalTask.class.getSimpleName();

    public EventRemovalTask(String eventOid) {
        super(eventOid);
    }

    public void removeEvent() {
        String folderPath = EventRelatedPathHelper.getEventFolder(eventOid);
        final File folderPathFile = new File(folderPath);
        // The database is closed through StorageManager before its files are deleted below, so the
        // folder is not removed while it is still open.
        StorageManager.getInstance().closeEventDatabase(eventOid);
        // delete the event assets folder
        FileManager.getInstance().deleteDirectory(folderPathFile);

        // delete the whole event database folder
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            final File folderPathDB = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(folderPathDB);
        }

        cleanupTempDirectory();

        Event theEvent = SyncObject.findFirstByOid(Event.class, eventOid);

        // Remove event from cache
        EventCache.getInstance().removeEventFromCache(eventOid);

        // The row is kept but reset. The secret is cleared for every event, the database URL only
        // for private ones, and a failed save is logged while removal continues.
        if (theEvent != null) {
            theEvent.setIsDownloaded(false);
            theEvent.setEventSecret(null);
            if (theEvent.getIsPrivate()){
                theEvent.setDatabaseUrl(null); //For private events, clear the database url.
            }
            try {
                theEvent.save();
            } catch (Exception e) {
                CCLogger.error(TAG, "showRemoveConfirmationDialog",
                    String.format("Error removing private event database url. event = %s. Error message = %s", theEvent, e.getLocalizedMessage()), e);
            }
        }

        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid);

        if (ApplicationSettings.isFeatureEnabled("game")){
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
        }

        //Release event listeners
        EventRegistration eventRegistration = new EventRegistration(eventOid);
        eventRegistration.unregister();
        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);

        // clean up in-memory cache associated with this event.
        ApplicationDelegate.clearEventThemeContext(eventOid, ApplicationDelegate.getContext());

        // Observers of the events URI are notified only after the row and caches have been
        // updated, so a reload sees the event as removed.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);

        // The key is deleted under the alias db-encrypted-password-<oid>, e.g.
        // db-encrypted-password-abc. The stored encrypted password for the oid is then overwritten
        // with an empty string.
        String dbPasswordAlias = String.format("db-encrypted-password-%s", eventOid);
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        keyStoreHelper.deleteKey(dbPasswordAlias);
        PreferencesHelper.setDbEncryptedPassword(eventOid, "");

        // Android App Indexing: remove the event URL from the device
        Context context = ApplicationDelegate.getContext();
        String scheme = context.getString(R.string.cc_intent_filter_default_scheme);
        String authority = context.getString(R.string.cc_intent_filter_default_host);

        Uri.Builder builder = new Uri.Builder();

        builder.scheme(scheme).authority(authority).path(eventOid);

        String daily_page_url_format_for_device = builder.build().toString();
        FirebaseAppIndex.getInstance().remove(daily_page_url_format_for_device)
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CCLogger.error(TAG, "Failed to remove app indexing from local device, exception: " + e);
            }
        });
    }


}
