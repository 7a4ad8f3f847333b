/*
 * Sends create, update and delete calls for sync objects to the hub through the shared Volley
 * network queue. When the device is offline, the user is not authenticated, or ratings are blocked
 * for the selected event, it instead enqueues a QueuedShareItem with the synchronization client
 * and reports a HubError to the callback on the main thread. The object-based doCreate, doUpdate
 * and doDelete all pass through handleLater first and call doRequest only when it returns false.
 * Their boolean result is true when the request went to the network queue. Two variants skip
 * handleLater: the URL-only doDelete checks just the network, and the JSON doCreate sends at once
 * with an Access-Token header.
 */
package com.pelnenix.bearing.net.queue;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompassHubHandler
{
    private static final String TAG = CompassHubHandler.class.getSimpleName();

    public CompassHubHandler() { }

    /**
     * Reads the token from AuthenticationHelper on every call, so a refreshed token is picked up
     * without rebuilding this handler.
     */
    String getAccessTokenForPost()
    {
        return "access_token=" + AuthenticationHelper.getLocalAccessToken();
    }

    /**
     * Only the object-based doDelete uses this; for example "/ratings/42" becomes
     * "/ratings/42?access_token=" followed by the token.
     */
    private String appendAccessToken(final String url)
    {
        return url + "?" + getAccessTokenForPost();
    }


    /**
     * Passes an empty header map, so the five-argument overload never receives null headers.
     */
    private void doRequest(final int method, final String url, final HttpClientResultCallback delegate,
                           final JSONObject jsonObject)
    {
        doRequest(method, url, delegate, jsonObject, new HashMap<String, String>());
    }


    private void doRequest(final int method, final String url, final HttpClientResultCallback delegate,
                           final JSONObject jsonObject, final Map<String, String> headers)
    {
        // jsonObject is null for the URL-only doDelete, and for updates and creates of objects
        // that are not IUpSyncable.
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, delegate, jsonObject);
        request.addAllHeaders(headers);
        // Volley's DefaultRetryPolicy with an 8000 ms initial timeout, at most one retry and a
        // backoff multiplier of 1.0, so the retry's timeout grows by 8000 to 16000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0F));
        // Sending is asynchronous: results reach the delegate later, so a true return from the
        // public methods only means the request was enqueued.
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public boolean doDelete(final String path, final SyncObject delObject)
    {
        // With no delegate, a deferred delete reports its error to nobody, but handleLater still
        // enqueues it for later upsync.
        return doDelete(path, delObject, null);
    }


    public boolean doDelete(final String path, final SyncObject delObject, final HttpClientResultCallback delegate) {

        // The DeletedItem record is written before the network check, so it exists whether the
        // delete is sent now or queued; a save failure is only logged and the delete still
        // proceeds.
        DeletedItem deletedItem = new DeletedItem();
        deletedItem.setEntityRecordOid(delObject.getOid());
        deletedItem.setEntityTableName(EntityMetadata.tableNameForClass(delObject.getClass()));
        try {
            deletedItem.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deletedItem, e.getLocalizedMessage()), e);
        }

        // The same queue item is either enqueued by handleLater or used as the JSON body of the
        // immediate DELETE.
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, path, delObject);
        if (handleLater(delegate, queueItem)) {
            return false;
        }
        // Unlike PUT and POST, the DELETE carries the token in the query string, and its body
        // holds table_name, oid, url, method and last_updated.
        doRequest(Request.Method.DELETE, appendAccessToken(path), delegate, queueItem.toJSON());
        return true;
    }


    /**
     * Records no DeletedItem and never queues. When offline, the error goes to the delegate
     * synchronously on the calling thread and nothing is retried; otherwise the url is sent as
     * given, with no token appended.
     */
    public void doDelete(final String url, final HttpClientResultCallback delegate){

        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            if(delegate != null) {
                delegate.didFinishWithError(error);
            }
        }else{
            doRequest(Request.Method.DELETE, url, delegate, null);
        }
    }


    public boolean doUpdate(final String path, final SyncObject putObject)
    {
        return doUpdate(path, putObject, null);
    }


    public boolean doUpdate(final String path, final SyncObject putObject, final HttpClientResultCallback delegate)
    {
        // params stays null for objects not implementing IUpSyncable, so such a PUT is sent
        // without a body.
        JSONObject params = null;
        if(putObject instanceof IUpSyncable){
            params = UpSyncHelper.getParamsForSyncObject((IUpSyncable) putObject, true);
        }

        // The PUT body is the sync params rather than this queue item, and the path is sent
        // without a token.
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.PUT, path, putObject);
        if (handleLater(delegate, queueItem)) {
            return false;
        }
        doRequest(Request.Method.PUT, path, delegate, params);
        return true;
    }


    public void doCreate(final String path, final SyncObject postObject)
    {
        doCreate(path, postObject, null);
    }


    /**
     * Upsync a given generic object to the given path through a POST request.
     * If the network is not available or the user is not authorized, the value is enqueued for sync later and
     * this returns false.
     */
    public boolean doCreate(final String path, final SyncObject postObject, final HttpClientResultCallback callback) {
        // Same flow as doUpdate but with POST; params are built even when handleLater ends up
        // queuing the item.
        JSONObject params = null;
        if (postObject instanceof IUpSyncable) {
            params = UpSyncHelper.getParamsForSyncObject((IUpSyncable) postObject, true);
        }
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, path, postObject);
        if (handleLater(callback, queueItem)) {
            return false;
        }
        doRequest(Request.Method.POST, path, callback, params);
        return true;
    }


    /**
     * Upsync the given arbitrary json post object to the given path through a POST request.
     */
    public void doCreate(String path, JSONObject json, HttpClientResultCallback callback) {
        // The token travels in a header rather than the query string, and there is no network
        // check, authentication check or queuing on this path.
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access-Token", AuthenticationHelper.getLocalAccessToken());
        doRequest(Request.Method.POST, path, callback, json, map);
    }


    /**
     * Returns false only when the network is up, the user is authenticated and the item is not
     * blocked; in every other case it posts an error to the delegate, enqueues the item and
     * returns true.
     */
    protected boolean handleLater(final HttpClientResultCallback delegate, final QueuedShareItem queueItem) {
        final boolean isNetworkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
        final boolean isUserAuthenticated = AuthenticationHelper.isAuthenticated();
        final boolean isBlockedFromSyncForType = blockedFromSyncForType(queueItem);

        if (isNetworkAvailable && isUserAuthenticated &&!isBlockedFromSyncForType) {
            return false;
        }
        // create an error and return the result to the caller on the main thread
        final HubError error = new HubError();
        // The offline check comes first, so an offline and unauthenticated user gets
        // DEVICE_OFFLINE.
        if (!isNetworkAvailable) {
            error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
        } else if (!isUserAuthenticated) {
            error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
        } else {
            // then we're blocked from sync for this type of action.
            error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            error.setHubErrorMessage("Blocked from sync for this type of action.");
        }

        // execute this on the main thread in case the caller is on another thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable errorRunnable = new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.didFinishWithError(error);
                }
            }
        };
        // Because the callback is posted, it runs only after the calling method has returned, even
        // when called from the main thread.
        mainHandler.post(errorRunnable);

        // enqueue it for up sync
        SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
        return true;
    }

    private boolean blockedFromSyncForType(final QueuedShareItem queueItem)
    {
        // User.isBlockedFromEvent is checked first, so getItem's lookup by oid runs only for a
        // blocked user. An item whose record cannot be resolved yields null and is not treated as
        // blocked.
        final User user = User.getInstance();
        return user.isBlockedFromEvent(Event.getSelectedEventOid())
                && (queueItem.getItem() instanceof Rating);
    }
}
