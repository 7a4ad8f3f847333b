/*
 * The static helpers look up shared items in the event database: their display name, the nx URL of
 * their detail page, and whether sharing is allowed at all. The instance methods do the network
 * side. share turns a SharedItem into a CompassItem and hands it to the photo or shares hub
 * handler, behind a callback that refreshes the feed. deleteItem marks an item deleted and sends a
 * DELETE through CompassHubHandler, and getAppChooserShareIntent passes its work to IntentBuilder.
 * Every share is also logged for analytics.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares items of the event guide: posts to the event feed (text, or a photo), deletes what the
 * user shared, builds the system share chooser, and finds the name and the detail page of the
 * item a share or note belongs to.
 */
public class SocialSharingHandler {

    private static final String TAG = SocialSharingHandler.class.getSimpleName();

    public SocialSharingHandler() {
    }

    /**
     * Sharing inside the event is off when no event is selected, when the event does not have
     * internal sharing, or when the user is blocked from the event.
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        // With no selected event, or with the internal sharing feature off, sharing counts as
        // disabled before the block list is even checked.
        Event event = Event.getSelectedEvent();
        if (event == null || !event.featureEnabled(Event.Feature.INTERNAL_SHARING)) {
            return true;
        }
        return User.getInstance().isBlockedFromEvent(event.getOid());
    }

    /**
     * Name of the item a share or note belongs to, for lists and "shared from" lines.
     *
     * @param type a table name ("activities") or a model class name ("Session", "Activity")
     * @param oid  the item's oid
     * @return the item's name, or null when the item is not in the event database
     */
    public static String getSharedItemName(String type, String oid) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(oid)) {
            return null;
        }

        // A capital first letter marks a class name, which is mapped to its table; anything else
        // is taken as a table name. Example: Session goes through tableNameForClassName, while
        // activities is used as is.
        String tableName = Character.isUpperCase(type.charAt(0)) ? EntityMetadata.tableNameForClassName(type) : type;
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        // Either step can fail to find a match; an unknown table or class makes the name null
        // rather than an error.
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(EntityMetadata.baseTableNameFor(tableName), false);
        if (modelClass == null) {
            return null;
        }

        SyncObject item = SyncObject.findFirstByOid(modelClass, oid);
        return item == null ? null : nameOf(item);
    }

    private static String nameOf(SyncObject item) {
        String name;
        // ContactablePerson is tested before Person, so an item that is both is named from its
        // first name, last name and suffix, without a display name.
        if (item instanceof ContactablePerson) {
            ContactablePerson person = (ContactablePerson) item;
            name = new FullName(person.getFirstName(), person.getLastName(), null, person.getSuffix()).toString();
        } else if (item instanceof Person) {
            Person person = (Person) item;
            name = new FullName(person.getFirstName(), person.getLastName(), person.getDisplayName()).toString();
        } else if (item instanceof Organization) {
            name = ((Organization) item).getOrganizationName();
        } else {
            // Any other model is named by its name column.
            name = item.getAsString("name");
        }
        // An empty name becomes null, so callers need only a null check; other names are trimmed,
        // so " Keynote " becomes Keynote.
        return TextUtils.isEmpty(name) ? null : name.trim();
    }

    /**
     * @param tableName table of the item, in its plural form ("activities", "people")
     * @param entityOid oid of the item
     * @return the nx URL of the item's detail page, or null when the item is not in the event
     * database
     */
    public static String getNxUrlForContext(String tableName, String entityOid) {
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(tableName, entityOid);
        // An empty URL from the builder is turned into null, matching the null-when-missing rule
        // of the other lookups.
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * A note is edited on the detail page of the item it is attached to.
     *
     * @param compassItemOid oid of the note
     * @return the nx URL of that detail page, or null when the note or its item is not found
     */
    public static String getNxUrlForNote(String compassItemOid) {
        if (TextUtils.isEmpty(compassItemOid)) {
            return null;
        }
        CompassItem note = SyncObject.findFirstByOid(CompassItem.class, compassItemOid);
        if (note == null) {
            return null;
        }
        // The note's own table name and record oid pick the page.
        return getNxUrlForContext(note.getEntityTableName(), note.getEntityRecordOid());
    }

    /**
     * The system chooser that shares a link with another app; the pick is reported with the
     * metrics values (entity table name, entity oid, action context).
     */
    public Intent getAppChooserShareIntent(String title, String contentLinkUrl, Map<String, String> metricsMap) {
        // A null map is replaced by an empty one, so the chooser always gets a map to report with.
        Map<String, String> metrics = metricsMap != null ? metricsMap : new HashMap<String, String>();
        return new IntentBuilder().buildAppChooserIntent(title, contentLinkUrl, metrics);
    }

    /**
     * Posts a shared item to the event feed: a photo is uploaded with its caption, anything else
     * is sent as a share of its text (and of the item it is attached to, if any). Without a
     * network or a login the share is queued and sent later; the callback hears of that as an
     * error. Once the server has the post, an activity feed already shown is fetched again, so
     * the post appears in it.
     *
     * @param sharedItem     what to share
     * @param callback       hears the result; may be null
     * @param metricsContext where the share was started, for analytics; may be null
     */
    public void share(SharedItem sharedItem, HttpClientResultCallback callback, String metricsContext) {
        if (sharedItem == null) {
            CCLogger.warn(TAG, "share", "nothing to share");
            return;
        }

        // The CompassItem is built before the type check. toCompassItem has already defaulted a
        // missing share type to ENTITY, but this check reads the SharedItem, so a null type goes
        // to the shares handler.
        CompassItem compassItem = toCompassItem(sharedItem);
        // Wrapping keeps the caller's callback informed while adding the feed refresh on success.
        HttpClientResultCallback resultCallback = new FeedRefreshingCallback(callback);
        if (CompassItem.ShareType.PHOTO == sharedItem.getShareType()) {
            new PhotoSharingHubHandler().add(compassItem, resultCallback, metricsContext);
        } else {
            new SharesHubHandler().add(compassItem, resultCallback);
        }

        // Logged as soon as the share is handed off, without waiting for the callback, so
        // analytics counts it whatever the server's answer.
        logShare(sharedItem, metricsContext);
    }

    private static CompassItem toCompassItem(SharedItem sharedItem) {
        CompassItem compassItem = new CompassItem();
        CompassItem.ShareType shareType = sharedItem.getShareType() != null ? sharedItem.getShareType() : CompassItem.ShareType.ENTITY;
        compassItem.setShareType(shareType);
        compassItem.setEntityTableName(sharedItem.getEntityTableName());
        compassItem.setEntityRecordOid(sharedItem.getEntityOid());
        compassItem.setMessage(sharedItem.getMessage());
        // The enabled networks are copied into a new list before being set.
        compassItem.setSocialNetworks(new ArrayList<String>(sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks()));
        compassItem.setStatus(CompassItem.Status.added);

        Uri imagePath = sharedItem.getImagePath();
        // A photo share without an image path is still sent to the photo handler, but with no
        // attachment fields set.
        if (CompassItem.ShareType.PHOTO == shareType && imagePath != null) {
            compassItem.setAttachmentType(CompassItem.AttachmentType.PHOTO);
            compassItem.setAttachmentPath(imagePath.toString());
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.WAITING_TO_UPLOAD);
        }
        return compassItem;
    }

    private static void logShare(SharedItem sharedItem, String metricsContext) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        // Entity fields are logged only when the share belongs to an item; the oid goes with the
        // table name even if the oid is empty.
        if (!TextUtils.isEmpty(sharedItem.getEntityTableName())) {
            params.put(TrackedParameterType.ENTITY_TABLE_NAME, sharedItem.getEntityTableName());
            params.put(TrackedParameterType.ENTITY_RECORD_OID, sharedItem.getEntityOid());
        }
        List<String> networks = new ArrayList<String>(sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks());
        params.put(TrackedParameterType.NETWORK, networks);
        if (!TextUtils.isEmpty(metricsContext)) {
            params.put(TrackedParameterType.ACTION_CONTEXT, metricsContext);
        }
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);
    }

    /**
     * Deletes something the user shared (a note, photo, check-in or share): it is marked deleted
     * here at once, so lists leave it out, and the deletion is sent to the server, or queued when
     * that cannot be done now.
     *
     * @param compassItem the item to delete
     * @param callback    hears the server's answer; may be null
     */
    public void deleteItem(CompassItem compassItem, HttpClientResultCallback callback) {
        if (compassItem == null) {
            return;
        }

        // Marking and saving come first and happen for every non-null item, so the item stays
        // deleted locally even when no server request is made below.
        compassItem.setStatus(CompassItem.Status.deleted);
        compassItem.save();

        String oid = compassItem.getOid();
        // getShareType here gives the stored String name of the type, which is matched against the
        // enum names.
        CompassUriBuilder.UrlType urlType = urlTypeFor(compassItem.getShareType());
        // An item without an oid, or with an unknown type, has no server path; it is only deleted
        // locally.
        if (TextUtils.isEmpty(oid) || urlType == null) {
            CCLogger.warn(TAG, "deleteItem", "deleted locally only, no server copy to delete: " + compassItem);
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(urlType);
        // The oid becomes the last path segment of the type's base URL; for example, a NOTE with
        // oid n1 is deleted at the notes URL followed by /n1.
        builder.appendPath(oid);
        new CompassHubHandler().doDelete(builder.toString(), compassItem, callback);
    }

    private static CompassUriBuilder.UrlType urlTypeFor(String shareType) {
        // A null or unrecognised type falls through every branch and yields null.
        if (CompassItem.ShareType.NOTE.name().equals(shareType)) {
            return CompassUriBuilder.UrlType.V3_NOTES_URL;
        } else if (CompassItem.ShareType.PHOTO.name().equals(shareType)) {
            return CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL;
        } else if (CompassItem.ShareType.CHECKIN.name().equals(shareType)) {
            return CompassUriBuilder.UrlType.V3_CHECKIN_URL;
        } else if (CompassItem.ShareType.ENTITY.name().equals(shareType)) {
            return CompassUriBuilder.UrlType.V3_SHARES_URL;
        }
        return null;
    }

    /**
     * Passes a share's result on, and fetches the activity feed again after a successful share
     * if the feed has been loaded.
     */
    private static class FeedRefreshingCallback implements HttpClientResultCallback<Object> {
        /**
         * May be null; each callback method checks it before forwarding.
         */
        private final HttpClientResultCallback delegate;

        FeedRefreshingCallback(HttpClientResultCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void didStartRequest() {
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            if (delegate != null) {
                // The caller hears the result before the refresh is scheduled.
                delegate.didFinishRequest(statusCode, headers, result);
            }
            // The feed model is touched only on the main thread, whichever thread delivered the
            // result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityFeedModel feedModel = ActivityFeedModel.getInstance();
                    // Only a feed that is not in needsReload is fetched again; a feed waiting to
                    // be reloaded is left to its own reload.
                    if (feedModel.getState() != Model.ModelState.needsReload) {
                        feedModel.loadWithMore(false);
                    }
                }
            });
        }

        @Override
        public void didFinishWithError(HubError error) {
            if (delegate != null) {
                delegate.didFinishWithError(error);
            }
        }
    }
}
