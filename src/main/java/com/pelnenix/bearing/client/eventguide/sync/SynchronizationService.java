/*
 * Runs one sync job per start intent, chosen by its "action" extra, on the IntentService worker
 * thread, which handles queued intents one after another. syncAttendees is the static way to queue
 * the attendee job; "theme", "user" and "notifications" choose the other jobs, and anything else,
 * including no action at all, runs the full downsync.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.notifications.NotificationSync;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationService extends IntentService {
    private static final String TAG = SynchronizationService.class.getSimpleName();

    public SynchronizationService() {
        super(TAG);
    }

    /**
     * The reason extra is read by onHandleIntent but does not change which job runs.
     */
    public static void syncAttendees(Context context, String reason) {
        Intent intent = new Intent(context, SynchronizationService.class);
        intent.putExtra("action", "attendees");
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String reason = intent.getStringExtra("reason");
        String action = intent.getStringExtra("action");

        if ("attendees".equals(action)) {
            syncAttendees();
        } else if ("theme".equals(action)) {
            syncTheme();
        } else if ("user".equals(action)) {
            syncUser();
        } else if ("notifications".equals(action)) {
            syncNotifications();
        } else {
            syncAll();
        }
    }

    protected void syncAll() {
        SynchronizationClient.getInstance().getDownsyncManager().sync();
    }

    protected void syncNotifications() {
        // Built with a new flag that nothing else holds, so this run cannot be stopped from
        // outside.
        NotificationSync sync = new NotificationSync(null, new AtomicBoolean());
        sync.sync();
    }

    protected void syncUser() {
        UserSync sync = new UserSync();
        sync.sync();
    }

    protected void syncAttendees() {
        AttendeeSync sync = new AttendeeSync();
        try {
            sync.sync();
        } catch (InterruptedException e) {

        }
    }

    protected void syncTheme() {
        ThemeSync sync = new ThemeSync(new AtomicBoolean());
        try {
            sync.sync();
        } catch (InterruptedException e) {

        }
    }
}
