package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

public class MyScheduleSyncHelper {
    /**
     * This is the lazily created singleton. All callers share one CompassHubHandler.
     */
    private static MyScheduleSyncHelper  _instance;

    private final static String TAG = MyScheduleSyncHelper.class.getSimpleName();

    private CompassHubHandler handler = new CompassHubHandler();

    /** Get a singleton instance
     * @return the singleton instance
     */
    public static synchronized MyScheduleSyncHelper getInstance() {
        if(_instance == null){
            _instance = new MyScheduleSyncHelper();
        }
        return _instance;
    }

    /**
     * Syncs invitee's state changes by queuing http put request
     * @param updatedInvitee    invitee that needs to be updated
     * @return whether the request was dispatched; true when not authenticated
     */
    public boolean updateInvitee(ScheduleItemInvitee updatedInvitee) {
        // When the user is not authenticated, nothing is sent and true is returned, so callers
        // treat offline-unauthenticated changes as successful.
        boolean wasDispatched = true;
        if(AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
            uriBuilder.appendEncodedPath(updatedInvitee.getScheduleItemOID());
            uriBuilder.appendEncodedPath("schedule_item_invitees");
            uriBuilder.appendEncodedPath(updatedInvitee.getOid());

            String url = uriBuilder.toString();
            wasDispatched = handler.doUpdate(url, updatedInvitee);
        }

        return wasDispatched;
    }

    /**
     * Syncs schedule changes by queuing http PUT request with changes to be reflected
     *
     * @param updatedScheduleItem   the schedule item that needs to be updated on server
     */
    public void updateScheduleItem(ScheduleItem updatedScheduleItem) {
        // Unauthenticated updates are not queued. Only the local save made by the caller remains.
        if(AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL);
            uriBuilder.appendEncodedPath(updatedScheduleItem.getOid());

            String url = uriBuilder.toString();
            handler.doUpdate(url, updatedScheduleItem);
        }
    }
    /**
     * Queue's a http post request for creating a schedule item
     *
     * @param addedScheduleItem   the schedule item that needs to be added to server
     *
     */
    public void addToSchedule(ScheduleItem addedScheduleItem) {
        addToSchedule(addedScheduleItem, null);
    }

    /**
     * Queue's a http post request for creating a schedule item
     *
     * @param addedScheduleItem         the schedule item that needs to be added to server
     * @param httpClientResultCallback  the results of the http call will flow through this callback. Can be null if not results are required
     */
    public void addToSchedule(ScheduleItem addedScheduleItem, HttpClientResultCallback httpClientResultCallback) {
        // Unlike the other requests here, creates are queued without an authentication check.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL);

        String url = uriBuilder.toString();

        handler.doCreate(url, addedScheduleItem, httpClientResultCallback);
    }

    /**
     * Add schedule item invitee to the schedule on server.
     *
     * @param addedInvitee   the invitee that needs to be added to server
     */
    public void addToInvitees(ScheduleItemInvitee addedInvitee) {
        if(AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
            uriBuilder.appendEncodedPath(addedInvitee.getScheduleItemOID());
            uriBuilder.appendEncodedPath("schedule_item_invitees");

            String url = uriBuilder.toString();

            handler.doCreate(url, addedInvitee);
        }
    }

    /**
     * Syncs schedule item delete to server and deletes the item locally.
     *
     * @param deletedScheduleItem   the schedule item that needs to be removed from server
     */
    public boolean deleteFromSchedule(ScheduleItem deletedScheduleItem) {
        // This is true when unauthenticated, so an anonymous user never sees the
        // offline-cancellation toast.
        boolean wasDispatched = true;

        if (AuthenticationHelper.isAuthenticated()){

            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL);
            uriBuilder.appendEncodedPath(deletedScheduleItem.getOid());

            String url = uriBuilder.toString();

            wasDispatched = handler.doDelete(url, deletedScheduleItem);
        }

        // The local row is deleted whether or not the request was dispatched. The item object
        // still holds the oid used in the queued URL.
        deletedScheduleItem.delete();

        return wasDispatched;
    }
}
