/*
 * Once the permission is granted, starts an ExportToCalendarAsync task with the stored context and
 * background color on AsyncTask's thread pool executor, so it runs off the main thread and can run
 * alongside other tasks.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

public class WriteCalendarPermissionDelegate extends PermissionDelegate {

    private final Context context;
    private final Integer backgroundColor;

    public WriteCalendarPermissionDelegate(Context context, String permission, Integer backgroundColor) {
        super(context, permission);
        this.context = context;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onPermissionGranted() {
        new ExportToCalendarAsync(context, backgroundColor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
