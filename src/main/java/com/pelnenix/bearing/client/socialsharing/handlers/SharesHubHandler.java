/*
 * Creates a share post on the server for a CompassItem. add requires a logged-in user, then sends
 * the item to the V3 shares URL through CompassHubHandler.doCreate with the caller's callback.
 * When the user is not logged in it only logs a warning (and only for a non-null item), and the
 * callback receives nothing.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * This class is used to create a new share post.
 */
public class SharesHubHandler
{
    public static final String TAG = SharesHubHandler.class.getSimpleName();
    private CompassHubHandler handler = new CompassHubHandler();

    public void add(final CompassItem compassItem, HttpClientResultCallback callback)
    {
        if (!AuthenticationHelper.isAuthenticated())
        {
            if (compassItem != null)
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=" + compassItem);
        }
        else
        {
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL);
            String target = compassUriBuilder.toString();

            // Once the user is logged in, the item is passed on without a null check.
            handler.doCreate(target, compassItem, callback);
        }
    }
}
