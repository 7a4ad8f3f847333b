package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule operations keep the local database and the server in step: each change is saved locally
 * first, then queued through MyScheduleSyncHelper. Results are int codes where 0 means success and
 * 4 means the item is unavailable.
 */
public class MyScheduleHandler {
    private static final String TAG = MyScheduleHandler.class.getSimpleName();

    /**
     * Removes the given scheduleItem from the schedule as a user-initiated action.
     * @param session the scheduleItem to remove
     * @return an integer representing the reason the session could not be removed. If the session is able to be removed,
     * this will be 0.
     */
    public static int removeFromSchedule(ScheduleItem session) {
        return removeFromSchedule(session, true);
    }

    /**
     * Removes the given scheduleItem from the schedule.
     *
     * @param scheduleItem the scheduleItem to remove
     * @param userInitiated if the remove is initiated by the user itself
     * @return an integer representing the reason the scheduleItem could not be removed. If the scheduleItem is able to be removed,
     * this will be 0.
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem, boolean userInitiated) {
        // Only "activities" items are checked against the policy. Any other item keeps 0 and can
        // always be removed.
        int canDelete = 0;
        EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();
        if(scheduleItem != null){
            if ("activities".equals(scheduleItem.getEntityTableName())) {
                canDelete = entityPolicyHelper.isRemovingFromScheduleAllowed(scheduleItem.getEntityRecordOid());
            }

            // The policy veto is enforced only for user actions. A call with userInitiated false
            // removes the item even when the policy forbids it.
            if (userInitiated && canDelete != 0) {
                return canDelete;
            }

            // A failed status save is logged and skipped, so execution continues to analytics and
            // the server delete, and the method still returns 0.
            try {
                scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
            } catch (Exception e) {
                CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", scheduleItem,  e.getLocalizedMessage()), e);
            }
        } else {
            // A null item is reported as 4, the same code the table/oid overload returns when
            // nothing is found.
            return 4;
        }

        if (userInitiated) {
            // An item with an empty entity table name is an appointment rather than a session. It
            // gets no registration broadcast and is logged through logAppointment instead.
            if(!TextUtils.isEmpty(scheduleItem.getEntityTableName())){
                SessionRegistrationState.sendAddRemoveBroadcast(false, scheduleItem.getEntityRecordOid());
                // TODO flush this class if we can use it without a hub
                AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
            }else{
                AnalyticsEngine.logAppointment(scheduleItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
            }
        }

        // deleteFromSchedule also deletes the local row, whether or not the server request was
        // dispatched. A false result only means the server will keep the item, and only user
        // actions are told so.
        if (!MyScheduleSyncHelper.getInstance().deleteFromSchedule(scheduleItem) && userInitiated) {
            // If the deletion was unsuccessful, notify the user that the appointment will not be removed
            // from the server.
            Handler handler = new Handler(ApplicationDelegate.getContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.appointment_offline_cancellation_toast, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        // The removal result is not part of the return value: 0 comes back even when the save or
        // the server dispatch failed.
        return 0;
    }

    /**
     * Finds the Session with tableName and oid. Only the "activities" table is looked up.
     *
     * @param tableName the table name
     * @param oid the oid of the given session
     * @return returns an instance of session object or null if not found.
     */
    public Session findSession(String tableName, String oid){
        Session session = null;
        // A null table or oid returns null rather than querying. Matching on "activities" ignores
        // case here, unlike getScheduleItem.
        if (tableName != null && oid != null){
            if(tableName.equalsIgnoreCase("activities")){
                session = SyncObject.findFirstByOid(Session.class, oid);
            }
        }
        return session;
    }

    /**
     * Adds a session to the schedule and logs the action.
     *
     * @param session the session to add
     * @return an integer representing the reason the session could not be added. If the session is able to be added,
     *         this will be 0.
     */
    public static int addToSchedule(Session session) {
        return addToSchedule(session, true);
    }

    /**
     * Adds a session to the schedule, if possible.
     *
     * @param session       the session
     * @param logMetrics    a boolean representing whether this action needs to be logged.
     * @return an integer representing the reason the session could not be added. If the session is able to be added,
     * this will be 0.
     */
    public static int addToSchedule(Session session, boolean logMetrics) {
        // This value is never changed, so a successful add always returns 0.
        int canDelete = 0;
        // Adding requires session scheduling to be enabled for the selected event and the policy to allow this session.
        Event event = Event.getSelectedEvent();
        EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();
        // Session scheduling is checked before anything else. If there is no selected event, or
        // scheduling is disabled, the method returns 4 and nothing is saved.
        if(event != null && event.isSessionSchedulingEnabled()) {
            // Any non-zero policy code is collapsed to 3, so callers cannot tell which policy rule
            // blocked the add.
            if(entityPolicyHelper.isAddingSessionAllowed(session.getOid()) != 0) {
                return 3;
            }

            ScheduleItem scheduleItem = new ScheduleItem();
            scheduleItem.setEntityRecordOid(session.getOid());
            scheduleItem.setEntityTableName("activities");
            scheduleItem.setName(session.getName());
            scheduleItem.setLocation(session.getLocationName());

            // Grab the lat/long data
            Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
            // Coordinates are stored as strings, and only when present. For example, a longitude
            // of -122.4 is stored as "-122.4", and a null latitude leaves the field unset.
            if (location != null){
                Double longitude, latitude;
                if((longitude = location.getLongitude()) != null){
                    scheduleItem.setLongitude(Double.toString(longitude));
                }
                if((latitude = location.getLatitude()) != null){
                    scheduleItem.setLatitude(Double.toString(latitude));
                }
            }

            scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
            scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

            // Set status of schedule item to 'added' for syncing purposes.
            scheduleItem.setStatus(ScheduleItem.Status.added);

            // Try to find the scheduled item to see if the scheduled session already exists in the DB, if so preserve the
            // same oid and db id of the object being updated
            ScheduleItem foundItem = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());
            // Reusing the existing id and oid makes the save update the row instead of inserting a
            // second item for the same session. A previously deleted item is revived this way,
            // because the lookup does not filter on status.
            if (foundItem != null){
                scheduleItem.setId(foundItem.getId());
                scheduleItem.setOid(foundItem.getOid());
            }
            // The save must come before the sync call so the queued create carries the persisted
            // id and oid.
            scheduleItem.save();

            // Add item to schedule
            MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem);

            // Send off broadcast to update registration button
            SessionRegistrationState.sendAddRemoveBroadcast(true, scheduleItem.getEntityRecordOid());
            if(logMetrics) {
                // TODO flush this class if we can use it without a hub
                AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, scheduleItem);
            }
        }  else {
            return 4;
        }

        return canDelete;
    }

    /** ------------------------------ Meeting Related ------------------------------ **/

    /**
     * Adds a schedule item via {@link MyScheduleSyncHelper} after settings status to Status.added
     * @param scheduleItem              schedule item to add
     * @param httpClientResultCallback  the results of the http call will flow through this callback.
     */
    public void addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback httpClientResultCallback) {
        // The item is saved as added before the request is queued, so the local copy exists even
        // if the request fails.
        scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem, httpClientResultCallback);
    }

    /**
     * Saves invitee to db & then sends to {@link MyScheduleSyncHelper} to update server
     * @param invitee   the invitee to process
     */
    public void addInvitee(ScheduleItemInvitee invitee) {
        // Saving and queuing share one try block. If the save throws, nothing is queued, and the
        // error is only logged.
        try {
            invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            MyScheduleSyncHelper.getInstance().addToInvitees(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "addInvitee","Error - Could not add invitee. invitee = " + invitee, e);
        }
    }

    public void addInvitees(List<ScheduleItemInvitee> invitees){
        // A null list is ignored. A failure on one invitee does not stop the others, because
        // addInvitee catches its own errors.
        if(invitees == null){
            return;
        }

        for(ScheduleItemInvitee invitee: invitees){
            addInvitee(invitee);
        }
    }

    /**
     * Saves the schedule to db & then sends to {@link MyScheduleSyncHelper} to update server
     * @param scheduleItem  the schedule item to queue for update via {@link MyScheduleSyncHelper}
     */
    public void updateScheduleItem(ScheduleItem scheduleItem) {
        try {
            scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.getInstance().updateScheduleItem(scheduleItem);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateScheduleItem",String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", scheduleItem,  e.getLocalizedMessage()), e);
        }
    }

    /**
     * Updates the given invitee. queues invitee update request to {@link MyScheduleSyncHelper}
     *
     * @param invitee   the invitee to update
     * @param state     new state of the invitee
     * @param actionMetricContext   states the action context for analytics logging
     * @return was the operation successful
     */
    boolean updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state, TrackedParameterContext actionMetricContext) {
        // This starts as true, so an exception thrown during the save or the analytics call still
        // reports success. Only a false result from the sync helper reports failure.
        boolean wasSuccess = true;
        try {
            invitee.saveWithState(state);
            AnalyticsEngine.logAppointment(invitee, actionMetricContext);
            wasSuccess = MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateInvitee",String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee,  e.getLocalizedMessage()), e);
        }

        return wasSuccess;
    }


    /**
     * Updates appointment state in a non UI thread
     * @param appointmentOid        oid of the appointment to update
     * @param inviteeOid            oid of the invitee to update
     * @param newState              status to be set for the appointment
     * @param actionMetricContext   states the action context for analytics logging
     */
    public void updateInviteeAsync(String appointmentOid, String inviteeOid, ScheduleItemInvitee.State newState, TrackedParameterContext actionMetricContext){
        // updating invitee  state
        class UpdateAppointmentState extends AsyncTask<Object, Void, Boolean> {
            private final ScheduleItemInvitee.State newState;

            UpdateAppointmentState(ScheduleItemInvitee.State newState) {
                this.newState = newState;
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean wasSuccess = false;
                // The parameter order must match taskParams below: appointment oid, invitee oid,
                // state, then context.
                String scheduleItemOid = (String) params[0];
                String inviteeOid = (String) params[1];
                // The invitee is looked up by its oid and must also belong to the given schedule
                // item. A mismatch gives null, and the task reports failure.
                ScheduleItemInvitee invitee = SyncObject.findFirstByOidWithFilter(ScheduleItemInvitee.class, inviteeOid, ScheduleItemInvitee.SCHEDULE_ITEM_OID, scheduleItemOid);
                // The invitations list and the appointment page name the invitee by the user's ident.
                if (invitee == null) invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(inviteeOid, scheduleItemOid);
                if (invitee != null) {
                    ScheduleItemInvitee.State newState = (ScheduleItemInvitee.State) params[2];
                    TrackedParameterContext actionMetricContext = (TrackedParameterContext) params[3];
                    wasSuccess = updateInvitee(invitee, newState,actionMetricContext);
                }
                return wasSuccess;
            }

            @Override
            protected void onPostExecute(Boolean wasSuccess) {
                // A failure is only logged at debug level. The user is not notified.
                if (!wasSuccess) {
                    CCLogger.debug(TAG, "onPostExecute", newState + " button pressed, but error updating invitee: " + newState + " with oid: " + appointmentOid);
                }
            }
        }

        final Object[] taskParams = new Object[4];
        taskParams[0] = appointmentOid;
        taskParams[1] = inviteeOid;
        taskParams[2] = newState;
        taskParams[3] = actionMetricContext;

        UpdateAppointmentState updateAppointmentState = new UpdateAppointmentState(newState);
        updateAppointmentState.execute(taskParams);
    }

    /**
     * Returns the events on the given date that a user selects from their "My Schedule".
     *
     * @param date the date to search
     */
    public List<ScheduleItem> getMySchedule(String date) {
        // Deleted items and items pending registration are excluded. ifnull keeps rows with a null
        // status or registration_status, which a plain != comparison would drop in SQL.
        StringBuilder criteria = new StringBuilder()
                .append(String.format(" ( ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted))
                .append(String.format(" AND ifnull(%s, '') != '%s')", "registration_status", ScheduleItem.RegistrationStatus.pending_registration));

        // Add date to query if it is passed in
        if (!TextUtils.isEmpty(date)) {
            // The date is concatenated into the SQL, so it must be in yyyy-MM-dd form, for example
            // "2020-03-14", to match the strftime output. An empty or null date returns all dates.
            criteria.append(" and (")
                    .append(" strftime('%Y-%m-%d', ")
                    .append("start_datetime")
                    .append(")")
                    .append(" = '")
                    .append(date)
                    .append("' ")
                    .append(") ");
        }

        // now sort the returned list by startDate and return the list
        String order = String.format("%s ASC, %s ASC", "start_datetime",  "end_datetime");

        List<ScheduleItem> data = ScheduleItem.findByCriteria(ScheduleItem.class, criteria.toString(), order);
        List<ScheduleItem> filteredData = new ArrayList<>();

        for (ScheduleItem scheduleItem : data) {
            // Items the user's group may not view are dropped after the query, so the ordering
            // from the query is kept.
            if (GroupRestriction.isUserAllowedToViewEntity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid())) {
                // Update the text fields with what is on the activity
                scheduleItem.updateWithBackingActivity();

                filteredData.add(scheduleItem);
            }
        }

        return filteredData;
    }

    /**
     * Returns the nx url for the schedule item.
     *
     * @param scheduleItem the scheduleItem to get the nx url for
     * @return the nx url for the schedule item or null
     */
    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
        String urlString = null;
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "schedule_items");
            uriBuilder.appendQueryParameter("oid", scheduleItem.getOid());
            urlString = uriBuilder.toString();
        }

        return urlString;
    }

    /**
     * Returns the nx url for the given schedule item's activity.
     *
     * @param scheduleItem the scheduleItem to get the nx url for
     * @return the nx url for the schedule item or null
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem) {
        String urlString = null;
        if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            urlString = uriBuilder.toString();
        }

        return urlString;
    }

    /**
     * Removes from the schedule the item with given tableName and oid. For "schedule_items" the ScheduleItem with the given oid
     * is removed; for "activities" the ScheduleItem whose entityRecordOid is the given oid is removed.
     *
     * @param tableName the table name
     * @param oid       the oid
     * @return integer status of the delete. Returns 4 if unavailable. Otherwise returns the result of the removal
     */
    public static int removeFromSchedule(String tableName, String oid) {
        ScheduleItem scheduleItem = null;
        // "activities" matches ignoring case, but "schedule_items" must match exactly. Any other
        // table name yields 4.
        if("activities".equalsIgnoreCase(tableName)){
            scheduleItem = findScheduleItemBySessionOid(oid);
        }else if("schedule_items".equals(tableName)){
            scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }

        // The removal goes through the user-initiated overload, so policy vetoes apply and
        // analytics are logged.
        return scheduleItem == null ? 4 : removeFromSchedule(scheduleItem);
    }

    /**
     * Finds ScheduleItem with oid of entityRecordOid.
     *
     * @param entityRecordOid the entityRecordOid of the session
     * @return the ScheduleItem or null
     */
    public static ScheduleItem findScheduleItemBySessionOid(String entityRecordOid){
        // The match is on entity_record_oid alone, with no table or status filter, so a deleted
        // item or an item from another table can be returned.
        ScheduleItem scheduleItem = ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?", "entity_record_oid"), entityRecordOid);
        return scheduleItem;
    }


    /**
    * Gets the next checkin action that can be performed for the session entity.
    * @param tableName the entity's table name. Can be one of "activities" or "schedule_items".
    * @param oid The oid of the entity. If tableName is "activities", this is the session's oid. If tableName is scheduled items, this is the scheduled
    *            item's oid. A scheduleItemOid will only be provided if a scheduleItem backing the session exists.
    * @return the next desired action. Will be one of: CHECKIN, CHECKED_IN, or NO_AVAILABLE_ACTION
    */
   public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid){
       AvailableAction actionType = AvailableAction.NO_AVAILABLE_ACTION;

       Event event = Event.getSelectedEvent();
       if (event != null && event.isCheckinEnabled()){
           ScheduleItem scheduleItem = getScheduleItem(tableName, oid);

           String sessionOid = null;
           if(scheduleItem != null){ sessionOid = scheduleItem.getEntityRecordOid(); }
           else if(tableName.equals("activities")){ sessionOid = oid; }

           Session session = findSession(tableName, sessionOid);

           if(session != null){
               // check if session has been checked-in. This info is found on the activity.
               if(!session.userHasCheckedIn()){
                   actionType = AvailableAction.CHECKIN;
               } else {
                   actionType = AvailableAction.CHECKED_IN;
               }
           }
       }
       return actionType;
   }

   private ScheduleItem getScheduleItem(String tableName, String oid){
       ScheduleItem scheduleItem = null;
       if(tableName != null && oid != null){
           if (tableName.equals("schedule_items")){
               scheduleItem = getScheduleItemByOid(oid);
           } else if (tableName.equals("activities")){
               scheduleItem = getScheduleItemFromSessionOid(oid);
           }
       }
       return scheduleItem;
   }

   private ScheduleItem getScheduleItemFromSessionOid(String oid){
       // Unlike findScheduleItemBySessionOid, this lookup is limited to activity-backed items and
       // skips deleted ones.
       String kickOffCriteria = String.format("%s = '%s'", "entity_table_name", "activities");
       String criteria = kickOffCriteria + " and " + String.format("%s = ?", "entity_record_oid");
       criteria = criteria + " and " + String.format("ifnull(%s, '') != '%s'",  "status", ScheduleItem.Status.deleted);
       return SyncObject.findFirstByCriteria(ScheduleItem.class, criteria, oid);
   }

   private ScheduleItem getScheduleItemByOid(String oid){
       String kickOffCriteria = String.format("%s = ?", "oid");
       String criteria = kickOffCriteria  + " and " + String.format("ifnull(%s, '') != '%s'",  "status", ScheduleItem.Status.deleted);
       return SyncObject.findFirstByCriteria(ScheduleItem.class, criteria, oid);
   }

    /**
     * Expands the rows of an hourly schedule into their schedule items: the items each item row
     * carries, once each, in row order. The result is a new list the caller may change.
     *
     * @param rows the rows of the hourly schedule
     * @return the schedule items of the rows
     */
    public List<ScheduleItem> getExpandedScheduleItems(List<ListItem<ScheduleItem>> rows) {
        List<ScheduleItem> expanded = new ArrayList<ScheduleItem>();
        if (rows != null) {
            for (ListItem<ScheduleItem> row : rows) {
                if (row.getListItemType() == ListItem.ListItemType.LIST_ITEM && row.getListItemObject() instanceof List) {
                    for (Object item : (List<?>) row.getListItemObject()) {
                        if (item instanceof ScheduleItem && !expanded.contains(item)) {
                            expanded.add((ScheduleItem) item);
                        }
                    }
                }
            }
        }
        return expanded;
    }
}
