/*
 * Shows a waiting screen while one event is downloaded by a bound background service, then hands
 * the finished event to SplashController. onStart binds the service, registers a local broadcast
 * receiver and asks for storage permission. Once permission is granted, a background task waits on
 * countDownLatch until onServiceConnected has run, then sends the download request through the
 * Messenger. Results come back through the DownloadReceiver delegate callbacks, which refresh the
 * event name, report errors, or select and open the event. Backing out sends a cancel message to
 * the service, and onStop unbinds and unregisters so each bind in onStart is matched by an unbind.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class EventDownloadingActivity extends BaseGameActivity implements DownloadReceiver.DownloadReceiverDelegate, IScreenLockable, ManagedPermissionActivity {

    static final String TAG = EventDownloadingActivity.class.getSimpleName();

    /**
     * Null until onServiceConnected and again after an unexpected disconnect; both send paths
     * check it before use.
     */
    Messenger eventDownloadService;
    /**
     * Tells unbindEventDownloadService whether an unbind is still owed. It is set on connect and
     * cleared on disconnect or unbind, so unbindService runs at most once for each connection.
     */
    boolean eventDownloadServiceBound;

    String eventOid;
    String directoryInfoUrl;

    private DownloadReceiver broadcastReceiver;
    /**
     * Starts as the event from the launching intent and is replaced by the event parsed in
     * onDownloadStart. It feeds both the hint text and the cancel analytics, and may stay null.
     */
    private LightWeightEvent lightWeightEvent;
    private TrackedParameterContext metricContext;
    private PermissionManager permissionManager;

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep a Messenger for the bound download service and release anyone
            // waiting for the binding to be established.
            eventDownloadService = new Messenger(service);
            eventDownloadServiceBound = true;
            // A latch with a count of one opens only once, so this releases the await in the
            // permission task. Later calls on the same latch have no effect.
            countDownLatch.countDown();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost unexpectedly.
            eventDownloadService = null;
            eventDownloadServiceBound = false;
        }
    };
    /**
     * Opened by onServiceConnected. unbindEventDownloadService swaps in a fresh closed latch, so a
     * task that reads the field after the next bind waits for that new connection.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Creates intent used to launch this activity for the given event
     * @param context The context from which the intent is launching
     * @param eventOid Oid of the event to download
     * @param directoryInfoUrl The url of the directory from which to download the event
     * @param lightWeightEvent Light weight event used for tracking actions
     * @param metricContext Analytics context used for tracking actions
     * @return The event download intent
     */
    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String directoryInfoUrl, LightWeightEvent lightWeightEvent, TrackedParameterContext metricContext) {
        // These extra keys must match the keys read back in onCreate.
        Intent eventDownloadIntent = new Intent(context, EventDownloadingActivity.class);
        eventDownloadIntent.putExtra("eventOid", eventOid);
        eventDownloadIntent.putExtra("directoryInfoUrl", directoryInfoUrl);
        eventDownloadIntent.putExtra("lightWeightEvent", lightWeightEvent);
        eventDownloadIntent.putExtra("metricContext", metricContext);
        return eventDownloadIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();

        setContentView(R.layout.event_downloading_layout);
        permissionManager = new PermissionManager(this);

        // lightWeightEvent and metricContext are read with the same keys and stay null when the
        // caller passed none.
        eventOid = getIntent().getStringExtra("eventOid");
        directoryInfoUrl = getIntent().getStringExtra("directoryInfoUrl");
        lightWeightEvent = getIntent().getParcelableExtra("lightWeightEvent");
        metricContext = (TrackedParameterContext) getIntent().getSerializableExtra("metricContext");

        DownloadProgressBar progressBar = (DownloadProgressBar) findViewById(R.id.downloading_progress_bar);
        progressBar.setOid(eventOid);

        updateEventName();

        View cancelDownload = findViewById(R.id.cancel_download);
        cancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shares the back path, so it also logs the cancel metric and tells the
                // service to cancel.
                onBackPressed();
            }
        });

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

    private void updateEventName() {
        TextView textView = (TextView) findViewById(R.id.downloading_progress_hint);

        // With no event, or with a null or empty name, the hint is cleared. With a name such as
        // "Expo", the name is placed into the help text format.
        String eventName = lightWeightEvent != null ? lightWeightEvent.getName() : null;
        if (!TextUtils.isEmpty(eventName)) {
            String helpText = getString(com.pelnenix.bearing.R.string.event_loading_downloading_help_text, eventName);
            textView.setText(helpText);
        } else {
            textView.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The DownloadProgressBar from the layout is styled as a plain ProgressBar on every
        // resume.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.downloading_progress_bar);
        stylingProgressBar(progressBar);
    }

    private void stylingProgressBar(ProgressBar progressBar) {
        // Tint the progress track and fill with the app colors
        if (progressBar != null) {
            ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
            // SRC_IN keeps the bar's drawn shape and replaces its colour with the tint, so the
            // track is grey and the fill uses the button colour.
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
            progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
            progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
        }
    }

    public void updateLockState (){
        ScreenLocker.updateLockState(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In case the keyboard was open on the previous activity, let's dismiss it
        AndroidUtility.dismissKeyboard(this);
        // The bind starts first so the connection can come up while the permission prompt is open.
        // The delayed task later blocks on the latch until it does.
        bindEventDownloadService();
        registerEventDownloadBroadcastReceiver();
        getPermission();

        // The offline dialog appears on top, but the bind and permission flow above still run. Its
        // OK button leaves through onBackPressed, which also sends a cancel.
        if (!NetworkAvailabilityCheck.isOnline()) {
            showDeviceOfflineDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart. Each stop releases the connection and the receiver, and
        // the next start sets both up again.
        unbindEventDownloadService();
        unregisterEventDownloadBroadcastReceiver();
    }

    private void bindEventDownloadService() {
        // Bind to the EventDownload Service
        bindService(new Intent(this, EventDownloadService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void unbindEventDownloadService() {
        if (eventDownloadServiceBound) {
            eventDownloadServiceBound = false;
            // The old latch is already open, so it is replaced before unbinding. This makes the
            // next delayed task wait for the new connection instead of passing straight through.
            countDownLatch = new CountDownLatch(1);
            unbindService(serviceConnection);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Helper method to show dialog when device goes on offline mode */
    private void showDeviceOfflineDialog() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                EventDownloadingActivity.this.onBackPressed();
            }
        };

        // The lookup by tag reuses a dialog that is already showing, for example one restored
        // after recreation or one opened by onDownloadError. Without it, a second dialog would
        // stack on the first.
        AlertDialogFragment dialog =
                (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogTagDeviceOffline");

        if(dialog != null) { // Reset delegate in case there is an old reference stored
            dialog.setDelegate(delegate);
        } else {
            // Initialize new alert dialog fragment via factory
            dialog = AlertDialogFragment.newInstance();
            dialog.setArguments(
                getString(com.pelnenix.bearing.R.string.directory_offline_download_event_modal_header),
                getString(com.pelnenix.bearing.R.string.directory_offline_download_event_modal_message),
                getString(com.pelnenix.bearing.R.string.universal_ok));
            dialog.setDelegate(delegate);
            // Not cancelable, so the only way out is the OK button, which backs out of the
            // activity.
            dialog.setCancelable(false);

            // Show the dialog
            dialog.show(getSupportFragmentManager(), "dialogTagDeviceOffline");
        }
    }


    /**
     * Get write external storage permission.
     * If the user provides permission continue downloading the event's data.
     * If not, then finish the activity
     */
    private void getPermission () {
        PermissionManager permissionManager = this.getPermissionManager();
        PermissionDelegate delegate = new PermissionDelegate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public void onPermissionGranted() {
                // Registers again after the grant. The register method drops any earlier receiver
                // first, so only one stays active.
                registerEventDownloadBroadcastReceiver();

                // Start the download after a short delay
                final android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the thread pool so the blocking await stays off the main thread
                        // and does not hold up the serial AsyncTask queue. The event oid is passed
                        // in as the single argument.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... eventOids) {
                                try {
                                    // Wait until the download service is bound before sending the request
                                    countDownLatch.await();
                                    sendMessageToEventDownloadService(eventOids[0], directoryInfoUrl);
                                } catch (InterruptedException e) {
                                    // If the wait is interrupted, a local DownloadError broadcast
                                    // for this oid is sent instead of a request.
                                    sendEventPrepareFailedBroadcast(eventOids[0]);
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
                    }
                }, 300);
            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                // Denial ends the screen, and finish also drops the receiver.
                EventDownloadingActivity.this.finish();
            }
        };

        // The app's display name fills the placeholder in the permission message.
        String permissionMessage = String.format(getString(com.pelnenix.bearing.R.string.event_download_permission_request_message), getString(com.pelnenix.bearing.R.string.app_display_name));

        permissionManager.requestPermission(34, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                delegate,
                permissionMessage);
    }

    final void registerEventDownloadBroadcastReceiver() {
        // Clears any receiver left from an earlier call so that two registrations never both
        // deliver callbacks.
        unregisterEventDownloadBroadcastReceiver();

        broadcastReceiver = new DownloadReceiver(this, "event");
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilter());
    }

    @Override
    public void onDownloadStart(JSONObject event) {
        // The stored event is replaced only when the JSON parses to an Event. The hint is
        // refreshed either way.
        Event downloadedEvent = Event.fromJSON(event);
        if (downloadedEvent != null) {
            lightWeightEvent = LightWeightEvent.fromEvent(downloadedEvent);
        }
        updateEventName();
    }

    @Override
    public void onDownloadUpdate(JSONObject event, int percent) {
    }

    @Override
    public void onDownloadComplete(JSONObject event) {
        ContentResolver resolver = getContentResolver();
        // Tells observers of the events URI that the stored events changed before the new event is
        // opened.
        resolver.notifyChange(AppContentProvider.getEventsUri(), null);

        // Create Event object from given JSON data
        Event loadedEvent = Event.fromJSON(event);
        Event.setSelectedEvent(loadedEvent);
        // Resets the banner position for this event to 0.
        PreferencesHelper.setCurrentBannerIndexForEvent(loadedEvent.getOid(), 0);

        // Open the event through the splash controller
        Intent openEvent = new Intent(this, SplashController.class);
        openEvent.putExtra("com.pelnenix.activeEvent", loadedEvent);
        // Unregistered before the next activity starts so that no more download broadcasts reach
        // this closing screen.
        unregisterEventDownloadBroadcastReceiver();
        startActivity(openEvent);
        AuthenticationHelper.checkUserInactivity(this);
        finish();
    }

    @Override
    public void onDownloadError(Exception exception) {
        // Network failures reuse the offline dialog. Any other failure shows a short toast through
        // the application context, which does not depend on this activity staying alive.
        if (exception instanceof NetworkErrorException) {
            showDeviceOfflineDialog();
        } else {
            Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.directory_event_download_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process see it. The oid
     * goes in the EventDownloadService.Extra.EventOid extra.
     */
    final void sendEventPrepareFailedBroadcast(String eventOid) {
        Intent intent = new Intent("com.pelnenix.event.DownloadError");
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void sendMessageToEventDownloadService(String eventOid, String directoryInfoUrl) {
        // When the service is not connected, nothing is sent and no failure broadcast is made.
        if (this.eventDownloadService != null) {
            EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder();
            builder.taskType(3)
                    .isUserInitiated(true)
                    .directoryInfoUrl(directoryInfoUrl)
                .eventOid(eventOid);
            // Message code 3 carries the built request as its obj field.
            Message msg = Message.obtain(null, 3,
                    builder.build());
            try {
                this.eventDownloadService.send(msg);
            } catch (RemoteException e) {
                // A RemoteException during send is turned into the local failure broadcast for
                // this oid.
                sendEventPrepareFailedBroadcast(eventOid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels before super.onBackPressed so the analytics call and the cancel message go out
        // while the connection is still held.
        cancelDownload();
        super.onBackPressed();
    }

    private void cancelDownload () {

        if (lightWeightEvent == null) {
            CCLogger.warn(TAG, "Cancelling download without LightWeightEvent present");
        }
        // The cancel metric is logged even when lightWeightEvent is null, after the warning above.
        AnalyticsEngine.logEventDirectoryMetrics(metricContext, TrackedActionType.EVENT_DIRECTORY_ACTION, lightWeightEvent, TrackedParameterValue.EVENT_ACTION_CANCEL);

        if (this.eventDownloadService != null) {
            // Message code 7 carries the oid of the download to cancel, and the outcome of the
            // send is ignored.
            Message msg = Message.obtain(null, 7, eventOid);
            try {
                this.eventDownloadService.send(msg);
            } catch (RemoteException e) {
                // noop
            } catch (NullPointerException e) {
                // noop
            }
        }
    }

    @Override
    public void finish() {
        // Every finish path, including permission denial and a completed download, drops the
        // receiver. The null check in the unregister method makes a repeat call harmless.
        this.unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }
}
