/*
 * Builds and posts Android notifications. One is an ongoing progress notification for preparing
 * maps, posted under the fixed id 1337. Static builders produce event notifications that callers
 * finish and post themselves. The instance holds its Context only through a weak reference, so
 * once that context is collected, showMapNotification quietly does nothing. The notification
 * manager and the title string come from the application context instead, which lets the static
 * dismissMapNotification cancel what an instance posted.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;

public class NotificationHelper {
    
    /**
     * Weak, so this helper does not keep an activity alive while a long download runs.
     */
    WeakReference<Context> contextRef;
    
    public NotificationHelper(Context context) {
        setContext(context);
    }
    
    protected Context getContext() {
        return (contextRef == null ? null : contextRef.get());
    }
    
    protected void setContext(final Context newContext) {
        contextRef = new WeakReference<Context>(newContext);
    }
    
    private static NotificationManager getManager() {
        return (NotificationManager) ApplicationDelegate.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }
    
    protected NotificationCompat.Builder getNotificationBuilder() {
        // Uses the weakly held context, which may be null; callers check getContext() before
        // building.
        return new NotificationCompat.Builder(getContext()).setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
    }
    
    public void showMapNotification(int progress, int total, String status) {
        if (getContext() != null) {
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentTitle(ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.preparing_maps));
            // Ongoing, so the user cannot swipe the progress notification away; it stays until
            // dismissMapNotification cancels it.
            builder.setOngoing(true);
            
            PendingIntent pending = PendingIntent.getActivity(getContext(), 0, new Intent(), 0);
            
            builder.setContentIntent(pending);
            
            if (status != null) {
                builder.setContentText(status);
            }
            // Arguments are max, then current: progress 45 with total 100 fills the bar to 45
            // percent, and indeterminate mode is off.
            builder.setProgress(total, progress, false);
            
            // Every call reuses id 1337, so each update replaces the previous notification instead
            // of adding a new one.
            getManager().notify(1337, builder.build());
        }
    }
    
    public static void dismissMapNotification() {
        getManager().cancel(1337);
    }
    
    /**
     * Formats the string resource with args, such as the map name in an error message, then
     * delegates to the String overload. Nothing happens once the context is gone.
     */
    public void showMapNotification(int progress, int total, int resId, Object ... args) {
        if (getContext() != null) {
        	showMapNotification(progress, total, getContext().getString(resId, args));
        }
    }
    
    /**
     * Builds out a notification only (does not notify the notification manager. This allows for a caller to add additional context to this notification.
     */
    public static NotificationCompat.Builder buildNotification(Event event, Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(
                R.drawable.ic_stat_notify_pelnenix);
        // Vibration pattern: wait 0 ms, then vibrate for 200 ms.
        mBuilder.setVibrate(new long[] {0, 200});
        if (event != null) {
            mBuilder.setContentTitle(event.getName());
        }
        
        return mBuilder;
    }

    /**
     * Applies expanded big-text style by changing the given builder in place; nothing is returned
     * or posted.
     */
    public static void buildBigNotification(Event event, NotificationCompat.Builder builder, String contentText, String summaryText) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        if (event != null) {
            bigTextStyle.setBigContentTitle(event.getName());
        }
        bigTextStyle.bigText(contentText);
        bigTextStyle.setSummaryText(summaryText);
        builder.setStyle(bigTextStyle);
    }
}
