/*
 * Switches the app into screenshot mode from an incoming intent. It stores the flag and the
 * "screenshot_nx_url" value in preferences and reads the eventOid query parameter from that URL.
 * It then migrates that event's database on a background thread and, back on the main thread, asks
 * the ApplicationDelegate to launch the activity for the URL.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;

public class ScreenshotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final boolean isScreenshotMode =
                    intent.getBooleanExtra("screenshot_mode",
                            false);
            // This extra has no default, so it is null when absent and is stored that way.
            final String screenshotNxUrl = intent.getStringExtra(
                    "screenshot_nx_url");

            // Save values for use immediately
            PreferencesHelper.setIsScreenshotMode(isScreenshotMode);
            PreferencesHelper.setScreenshotNxUrl(screenshotNxUrl);

            // Migrate the event's database, then launch the event from the NxUrl
            final Uri screenshotUri = Uri.parse(screenshotNxUrl);
            // Null when the URL has no eventOid parameter, and passed on unchanged.
            final String eventOid = screenshotUri.getQueryParameter("eventOid");
            migrateAndLaunchEventNxUrl(eventOid, screenshotNxUrl);
        }
    }

    private void migrateAndLaunchEventNxUrl(final String eventOid, final String screenshotNxUrl) {
        // doInBackground runs off the main thread and onPostExecute runs on it after migrate
        // returns, so the launch always comes after the migration.
        new AsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>() {
            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... voids) {
                return EventDatabaseMigrationUtility.forSingleEvent(eventOid).migrate();
            }

            @Override
            protected void onPostExecute(
                    EventDatabaseMigrationUtility.MigrationStatus migrationStatus) {
                // The status goes only to super, so the launch happens whatever the migration
                // returned.
                super.onPostExecute(migrationStatus);
                ((ApplicationDelegate) ApplicationDelegate.getContext()).launchActivityForScreenshots(screenshotNxUrl);
            }

        }.execute();
    }
}
