/*
 * Sends queued local changes to the server one item at a time. sync polls the UpsyncCache, which
 * yields the item with the oldest updatedAt first, and processQueueItem sends a blocking POST, PUT
 * or DELETE for it. On success the local record is stamped or deleted; on a retryable failure the
 * item is put back and the pass stops. The interrupt flag is shared with the owning thread, and
 * the busy flag keeps two sync loops from draining the queue at the same time.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpSyncHelper implements ISyncTask {

    private static final String TAG = UpSyncHelper.class.getSimpleName();

    private Date lastUpSync;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean interrupt;
    private final UpsyncCache cache;
    private boolean abandonSync;

    UpSyncHelper(AtomicBoolean interrupt, UpsyncCache cache) {
        this.interrupt = interrupt;
        this.cache = cache;
        // Gives lastUpSync a value before any item has succeeded.
        resetLastUpSyncDate();
    }

    public static JSONObject getParamsForSyncObject(IUpSyncable syncObject, boolean isUrl) {
        JSONObject paramsObj = syncObject.getSyncable();
        if(isUrl) {
            // When getSyncable returns null, a new object holding only the access_token entry is
            // sent.
            if(paramsObj == null)
                paramsObj = new JSONObject();
            try {
                paramsObj.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch (JSONException e) {
                // the token is left out
            }
        }
        return paramsObj;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        abandonSync = false;
        // Without profile info nothing is sent and the queue is left as it is, but the done
        // message is still sent.
        if (User.getInstance().hasProfileInfo()) {
            if (busy.compareAndSet(false, true)) {
                while (null != cache.peek()) {
                    poll();
                    // A requeued item goes back into the same queue and could be polled again at
                    // once; stopping here leaves it for the next pass.
                    if (abandonSync) {
                        break;
                    }
                    // Checked after each item, so an interrupt takes effect between requests,
                    // never during one.
                    checkInterrupt();
                }
            }

            // reset the busy flag
            busy.set(false);
        }

        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    private void poll() {
        // The item is removed and the queue saved before processing, so an item dropped below,
        // such as a POST whose object no longer exists, is gone for good.
        QueuedShareItem queueItem = cache.poll();
        processQueueItem(queueItem);
    }

    private boolean processQueueItem(QueuedShareItem queueItem) {

        boolean returnValue = false;
        if (null == queueItem) {
            return returnValue;
        }
        Object syncObject;

        if ("feed_items".equals(queueItem.getTableName())) {
            // Feed items are reloaded from the database by oid, so their current stored state is
            // sent rather than the copy held in the queue item.
            syncObject = FeedItem.findFirstByOid(queueItem.getOid());
        } else {
            syncObject = queueItem.getItem();
        }

        // Only IUpSyncable objects get a body, with the access token added; any other object is
        // sent with null parameters.
        JSONObject postParams = syncObject instanceof IUpSyncable ? getParamsForSyncObject((IUpSyncable)syncObject, true) : null;

        CompassHttpResult result;
        QueuedShareItem.Method method = queueItem.getMethod();
        switch (method) {
            case POST:
                if (syncObject != null) {
                    result = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(), postParams);
                } else {
                    return false;
                }
                break;

            case DELETE:
                // DELETE sends no body, so the token goes in the query string: "items/5" becomes
                // "items/5?access_token=" followed by the token.
                String url = appendAccessToken(queueItem.getUrl());
                result = CompassHttpClient.getInstance().synchronousDelete(url, null);
                if (result.getError() == null) {
                    if (syncObject instanceof SyncObject) {
                        ((SyncObject) syncObject).delete();
                    }
                    // Set to null so the success branch below skips the last-sync stamp for the
                    // deleted record.
                    syncObject = null;
                }
                break;

            case PUT:
                if (syncObject != null) {
                    result = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(), postParams);
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }

        if (result != null) {
            if (result.getError() != null) {
                // errors returned from network transactions will come as a Hub Error
                String logMsg = String.format("upsync failed with hubError=%s queueItem=%s", result.getError().getHubErrorMessage(), queueItem.toString());
                CCLogger.error(TAG, "processQueueItem", logMsg);
                // Retryable errors put the item back and end the pass; any other error drops the
                // item, except for the invitee case below.
                if (processFailureResult(result.getError())) {
                    cache.enqueue(queueItem);
                    abandonSync = true;
                } else {
                    // An invitee whose schedule item still exists locally is retried. Its update
                    // date is set to now, which places it behind older items in a queue ordered by
                    // updatedAt.
                    if (result.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
                        if (syncObject instanceof ScheduleItemInvitee) {
                            ScheduleItem scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, ((ScheduleItemInvitee) syncObject).getScheduleItemOID());
                            if (scheduleItem != null) {
                                // attempt requeue
                                queueItem.setUpdateDateToCurrentDate();
                                cache.enqueue(queueItem);
                                abandonSync = true;
                            }
                        }
                    }
                }
            } else {
                // success
                returnValue = true;
                // Takes a fresh timestamp for each success; below it becomes a feed item's
                // updatedAt or the record's last-sync date.
                resetLastUpSyncDate();
                if (syncObject instanceof FeedItem) {
                    ((FeedItem)syncObject).setUpdatedAt(lastUpSync);
                    ((FeedItem)syncObject).save();
                } else {
                    resetLastUpSyncDate((SyncObject) syncObject);
                    if (syncObject instanceof IUpSyncable) {
                        ((IUpSyncable) syncObject).onSyncSuccess(result);
                    }
                }
            }
        }

        return returnValue;
    }

    private String appendAccessToken(String url) {
        return url + "?" + getAccessTokenForPost();
    }

    private String getAccessTokenForPost() {
        return "access_token="+ AuthenticationHelper.getLocalAccessToken();
    }

    boolean processFailureResult(HubError error) {
        HubError.HubErrorCode errorCode = error.getStatusCode();
        // A true result makes the caller requeue the item and abandon the pass.
        boolean retryNetworkFailure = false;
        // only timeouts, offline and unauthorized failures are retried
        switch (errorCode) {
            case NETWORK_REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
            case DEVICE_OFFLINE:
            case UNAUTHORIZED_REQUEST:
                retryNetworkFailure = true;
                break;
            default:
                break;
        }
        return retryNetworkFailure;
    }

    private void resetLastUpSyncDate() {
        // Stamped on each successful sync, so every item gets its actual last-sync time.
        lastUpSync = new Date();
    }

    private void resetLastUpSyncDate(SyncObject syncObject) {
        // A null object, such as one set to null after a successful DELETE, is skipped.
        if (null != syncObject) {
            syncObject.setLastSync(lastUpSync);
            syncObject.update();
        }
    }
}
