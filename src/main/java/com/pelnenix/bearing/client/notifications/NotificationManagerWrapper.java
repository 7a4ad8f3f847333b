/*
 * Posts a notification from an ExtendedNotificationBuilder through the system NotificationManager,
 * fetching a large icon first when the builder holds an icon URL. Without a URL the notification
 * is posted at once. With one, ImageLoader loads the image asynchronously and the load callback
 * posts the notification, with the bitmap on success and without it on failure. The builder is
 * shared with that callback, so it should not be changed or reused until the callback has posted.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;

public class NotificationManagerWrapper {
    public static void showNotification(
            final int notificationId,
            final Context context,
            final ExtendedNotificationBuilder builder) {

        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the lookup returns anything other than a NotificationManager, including null, nothing
        // is posted and no image load starts.
        if (service instanceof NotificationManager) {
            final NotificationManager manager = (NotificationManager) service;
            // Null and empty URLs both take the immediate path, so a builder whose setLargeIconUrl
            // was never called posts synchronously.
            if (TextUtils.isEmpty(builder.largeIconUrl)) {
                manager.notify(notificationId, builder.build());
            } else {
                ImageLoader.loadImageAsBitmap(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        builder.setLargeIcon(bitmap);
                        // Posting happens in the loader's callback, after showNotification has
                        // already returned; a later notify with the same notificationId replaces
                        // the earlier notification.
                        manager.notify(notificationId, builder.build());
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // We'll show the notification even though the image failed to load.
                        manager.notify(notificationId, builder.build());
                    }
                }, builder.largeIconUrl);
            }
        }
    }

    public static class ExtendedNotificationBuilder extends NotificationCompat.Builder {
        /**
         * Package-private so showNotification can read it; the image is only set on the builder
         * once the bitmap arrives.
         */
        String largeIconUrl;

        public ExtendedNotificationBuilder(Context context) {
            super(context);
        }

        public ExtendedNotificationBuilder setLargeIconUrl(String largeIconUrl) {
            this.largeIconUrl = largeIconUrl;
            return this;
        }
    }

}
