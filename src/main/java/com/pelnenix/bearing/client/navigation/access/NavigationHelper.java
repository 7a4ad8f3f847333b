/*
 * Opens an attendee's page from its oid. The attendee is looked up off the main thread, and
 * navigation happens on the main thread only if the lookup returned an attendee.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;

public class NavigationHelper {

    public static void navigateToAttendee(final String attendeeOid, final Context context) {
        // A null or empty oid starts no task at all.
        if (!TextUtils.isEmpty(attendeeOid)) {
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this lookup run in parallel rather
            // than wait behind other AsyncTasks on the default serial executor.
            new AsyncTask<Void, Void, Attendee>() {

                @Override
                protected Attendee doInBackground(Void... params) {
                    Attendee attendee = Attendee.fetchAttendee(attendeeOid);
                    if (attendee != null) {
                        return attendee;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Attendee attendee) {
                    if (attendee != null) {
                        attendee.navigate(context);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
