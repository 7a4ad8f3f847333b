/*
 * Runs the app's startup work on the IntentService worker thread and reports it to the splash
 * screen through local broadcasts for started, progress and finished. It first recopies and
 * migrates the bundled database when needed. It then unpacks bundled events if the startup task is
 * not yet marked finished, and finally starts analytics and records the release version. Progress
 * values come from StartupState, which maps each phase's 0–100 progress onto its share of the
 * overall bar. The finished flag is set only after every step, so a run that stops early leaves
 * the flag as it was.
 */
package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.StringUtility;

public class StartupService extends IntentService {

    private final static String TAG = StartupService.class.getSimpleName();
    private StartupState state = StartupState.INIT;
    public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate = new PublishUnpackedProgressDelegate();

    public StartupService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsEngine.resetReleaseVersion();

        // Read before initDbAndFileSystem, whose database copy can store a non-zero version, so a
        // first launch still counts as fresh in doSecondaryStartup.
        final boolean isFreshInstall = (PreferencesHelper.getAppDbVersion() == 0);
        Intent i = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // INIT at 0 gives ceil(100 × 0) = 0.
        i = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", state.totalForProgress(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        initDbAndFileSystem();
        // UNPACK_APP_DB stays the state when no event unpack runs, so the final progress broadcast
        // reaches the end of the bar. With UNPACK_EVENTS it stops at ceil(100 × 60/85) = 71.
        state = StartupState.UNPACK_APP_DB;
        if (!PreferencesHelper.getIsAppStartupTaskFinished()) {
            state = StartupState.UNPACK_EVENTS; // startup task not finished yet
            // Reuses the progress intent, so this broadcast repeats progress 0 with the message
            // added. The message also stays on the intent for the final progress broadcast.
            i.putExtra("message", getResources().getString(R.string.directory_unpack_events_message));
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            unpackPackagedEvents();
        }

        i.putExtra("progress", state.totalForProgress(100));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        doSecondaryStartup(isFreshInstall);
        i = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        PreferencesHelper.setIsAppStartupTaskFinished(true);
        stopSelf();
    }

    protected void initDbAndFileSystem() {
        final boolean databaseRecopyNeeded = DataMigrationManager.getInstance().databaseRecopyNeeded();
        if (databaseRecopyNeeded) {
            // Clearing the flag makes onHandleIntent unpack the bundled events again after a new
            // database copy.
            PreferencesHelper.setIsAppStartupTaskFinished(false);
            DatabaseManager mgr = new DatabaseManager();
            mgr.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
                @Override
                public void processDidUpdateToPercentComplete(int percentComplete) {
                    // Clamped to 0–100 and broadcast as it is, without scaling through
                    // StartupState.
                    if (percentComplete < 0) {
                        percentComplete = 0;
                    }
                    if (percentComplete > 100) {
                        percentComplete = 100;
                    }
                    Intent i = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", percentComplete);
                    LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(i);
                }

                @Override
                public void processDidError(String errorMessage, Exception exception) {
                }

                @Override
                public void processDidComplete(Object runningObject) {
                    // Storing a non-zero version is what keeps later launches from counting as
                    // fresh installs.
                    PreferencesHelper.setAppDbVersion(1124);
                }
            });

            // Reloaded after the copy so the user model reads from the new database; listeners
            // learn of it through the userUpdated broadcast.
            User.getInstance().reload();

            Intent intent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        StorageManager.initAssetFileSystem();
    }

    protected void unpackPackagedEvents() {
        BundledEventUnpacker unPacker = new BundledEventUnpacker();
        if (!unPacker.isEmpty()) {
            final int count = unPacker.getCount();
            int currentProgress = 0;
            // The unpack phase spans 40 points; for example, 3 events give ceil(40/3) = 14 per
            // event.
            final int increment = (int) Math.ceil(40.0F / count);
            // With 4 events, the increment is 10 and the start is totalForProgress(0) = ceil(100 ×
            // 20/85) = 24. After the first event, totalForProgress(10) = ceil(100 × (20/85 + 0.1 ×
            // 40/85)) = 29.
            BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(mPublishUnpackedProgressDelegate, increment, state.totalForProgress(currentProgress));
            for (int i = 0; i < count; i++) {
                unPacker.next(delegate);
                currentProgress += increment;
                // Keep delegate in sync with explicit total progress bic the intermediary delegate
                // manages asset and db progress internally.
                delegate.setTotalProgress(state.totalForProgress(currentProgress));
            }
        }
    }

    public void doSecondaryStartup(boolean isFreshInstall) {
        AnalyticsEngine.startAnalytics();

        final String lastAppVersion = PreferencesHelper.getAppReleaseVersion();
        // Only an upgrade from a release older than 5.30 resets the last sync date of downloaded
        // events; a fresh install skips this.
        if (!isFreshInstall && StringUtility.compareReleaseVersions(lastAppVersion, "5.30") < 0) {
            EventSetting.resetLastSyncDateForDownloadedEvents(this);
        }
        // Store the new current release
        PreferencesHelper.setAppReleaseVersion(getString(R.string.cc_release_version));
    }

    /**
     * @return true if the app is installing or updating, false otherwise.
     */
    public static boolean startupTaskNeeded() {
        // These are the same two conditions that make onHandleIntent copy the database or unpack
        // events.
        return DataMigrationManager.getInstance().databaseRecopyNeeded() || !PreferencesHelper.getIsAppStartupTaskFinished();
    }

    public static class PublishUnpackedProgressDelegate {
        public void publishUnpackProgress(int progressPrecentage) {
            Context context = ApplicationDelegate.getContext();
            // Skips the broadcast when no application context is available.
            if (null != context) {
                Intent i = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", progressPrecentage);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
    }

    private enum StartupState {
        // Start offset and range of each state, as parts of an 85-point total.
        INIT(0f, 20f),
        UNPACK_EVENTS(20f, 40f),
        UNPACK_APP_DB(60f, 25f);


        private float _value;
        private float _maxForState;

        StartupState(float value, float maxForState) {
            _value = (value / 85f);
            _maxForState = (maxForState / 85f);
        }

        public float value() {
            return _value;
        }

        public float maxFoState() {
            return _maxForState;
        }

        /**
         * Progress above 100 is capped. Example: UNPACK_EVENTS at 50 gives ceil(100 × (20/85 + 0.5
         * × 40/85)) = ceil(47.06) = 48.
         */
        public int totalForProgress(int progress) {
            //sanity checks
            progress = progress > 100 ? 100 : progress;
            int toReturn;
            final float percent = (progress / 100f) * maxFoState();
            toReturn = (int) Math.ceil(100f * (value() + percent));
            return toReturn;
        }
    }
}
