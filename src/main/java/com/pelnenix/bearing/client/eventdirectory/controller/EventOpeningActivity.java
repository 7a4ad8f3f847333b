/*
 * Opens an event that is already stored on the device. On the first resume it loads the event by
 * oid and migrates the event's database on a background task, then either launches
 * SplashController with the event or shows an error dialog. The migration status arrives on the
 * main thread through onPostExecute and is passed to openEventWithMigrationResult, which picks
 * between success, out of space and general error. The migration runs once per activity instance,
 * because migrationTask is kept after it starts, and both error dialogs leave through
 * onBackPressed.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.AndroidUtility;

public class EventOpeningActivity extends BaseGameActivity implements IScreenLockable {

    Event event;

    String eventOid;
    String eventName;
    /**
     * Set as soon as the migration starts and never cleared, which stops later resumes from
     * starting it again.
     */
    AsyncTask migrationTask;
    boolean onPauseCalled;

    /**
     * Creates intent used to launch this activity for the given event
     * @param context The context from which the intent is launching
     * @param eventOid Oid of the event to open
     * @param eventName Name of the event to open
     * @return The intent launching this activity
     */
    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName) {
        Intent eventOpeningIntent = new Intent(context, EventOpeningActivity.class);
        // These extra keys must match the keys read back in onCreate.
        eventOpeningIntent.putExtra("eventOid", eventOid);
        eventOpeningIntent.putExtra("eventName", eventName);
        return eventOpeningIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        setContentView(R.layout.event_opening_layout);

        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");

        TextView textView = (TextView) findViewById(R.id.downloading_progress_hint);

        String helpText = getString(com.pelnenix.bearing.R.string.event_loading_opening_help_text, eventName);
        textView.setText(helpText);

        showSpinner();
    }

    private void showSpinner() {
        if (ApplicationSettings.isFeatureEnabled("event_groups") && !ApplicationDelegate.isCustomApp()) {
            // We only show this new progress bar design when the event groups feature is enabled.
            // Also, we never show this design for custom apps.
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In case the keyboard was open on the previous activity, let's dismiss it
        AndroidUtility.dismissKeyboard(this);
        onPauseCalled = false;
        // Starting from onResume rather than onCreate means the task begins once the screen is in
        // the foreground. The null check keeps it to one run per instance.
        if(migrationTask == null){
            executeEventMigrationTask();
        }
    }

    public void executeEventMigrationTask(){
        migrationTask = new AsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>() {
            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... params) {
                // Runs off the main thread. It looks up the stored event by oid and keeps it in
                // the field that launchEvent reads after the task finishes.
                event = Event.findFirstByOid(Event.class, eventOid);
                return EventDatabaseMigrationUtility.migrateEventDatabase(event);
            }

            @Override
            protected void onPostExecute(EventDatabaseMigrationUtility.MigrationStatus status) {
                // onPostExecute runs on the main thread, so the chosen branch can start activities
                // or show dialogs.
                openEventWithMigrationResult(status);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
    }

    protected void openEventWithMigrationResult(EventDatabaseMigrationUtility.MigrationStatus status) {
        // A status without a case here leaves the screen as it is.
        switch(status) {
            case SUCCESS: {
                launchEvent();
                break;
            }
            case OUT_OF_SPACE_ERROR: {
                showOutOfSpaceError();
                break;
            }
            case GENERAL_ERROR: {
                showGeneralMigrationError();
                break;
            }
        }
    }

    private void launchEvent() {
        Event.setSelectedEvent(event);
        // Resets the banner position for this event to 0 before the event opens.
        PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);
        Intent openEvent = new Intent(this, SplashController.class);
        openEvent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(openEvent);
        AuthenticationHelper.checkUserInactivity(this);

        // Finishing removes this screen from the back stack, so going back from the event does not
        // return here.
        finish();
    }

    private void showOutOfSpaceError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // OK backs out of this screen without opening the event.
                EventOpeningActivity.this.onBackPressed();
            }
        };
        AlertDialogFragment.buildAndShowDialog(com.pelnenix.bearing.R.string.event_download_failed_to_open_event_dialog_title, com.pelnenix.bearing.R.string.event_database_migration_out_of_space_error_message,
                com.pelnenix.bearing.R.string.universal_ok, this, delegate);
    }

    private void showGeneralMigrationError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                EventOpeningActivity.this.onBackPressed();
            }
        };
        AlertDialogFragment.buildAndShowDialog(com.pelnenix.bearing.R.string.event_download_failed_to_open_event_dialog_title, com.pelnenix.bearing.R.string.directory_event_open_failed_message,
                com.pelnenix.bearing.R.string.universal_ok, this, delegate);
    }

    public void updateLockState (){
        ScreenLocker.updateLockState(this);
    }

}
