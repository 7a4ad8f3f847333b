/*
 * Runs delayed status polls for pending session reservations on one background HandlerThread. When
 * the selected event changes, queued polls are cancelled and a poll is queued for every stored
 * schedule item pending registration or unregistration, with its request context rebuilt from the
 * item. schedulePoll skips any URL already queued, and the posted task removes its URL before
 * sending a GET whose reply goes to SchedulingRequestPollCallback, so that callback can queue the
 * next poll for the same URL. Both initializing methods do nothing unless the session_capacity
 * feature is enabled.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class SessionSchedulingPollingManager {
    private static final String TAG = SessionSchedulingPollingManager.class.getSimpleName();
    private HandlerThread schedulingPollingThread;
    private Handler pollingHandler;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SessionSchedulingPollingManager instance;

    private String eventOid;
    /**
     * Concurrent set of URLs whose poll is queued but not yet run; it is touched from callers'
     * threads and from the polling thread.
     */
    private Set<String> pollingUrls;

    private SessionSchedulingPollingManager() {
        this.schedulingPollingThread = new HandlerThread("Session Registration Status Polling Thread");
        this.schedulingPollingThread.start();

        this.pollingHandler = new Handler(schedulingPollingThread.getLooper());
        pollingUrls = Sets.newConcurrentHashSet();
    }

    public static SessionSchedulingPollingManager getInstance() {
        if (instance == null) {
            synchronized (SessionSchedulingPollingManager.class) {
                if (instance == null) {
                    instance = new SessionSchedulingPollingManager();
                }
            }
        }

        return instance;
    }

    public void initializePollingPendingScheduledActivitiesForEvent(String eventOid) {
        // only re-initialize when the event changes
        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
            // An empty event oid stops polling and forgets the event, so any later non-empty oid
            // reinitializes.
            if (TextUtils.isEmpty(eventOid)) {
                // we must stop it
                stopPollingForEvent();

                this.eventOid = null;
            } else if (!TextUtils.equals(this.eventOid, eventOid)) {
                forceInitializingSchedulingPollingManager(eventOid);
            }
        }
    }

    public void forceInitializingSchedulingPollingManager(final String eventOid) {
        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
            // we must stop it
            stopPollingForEvent();

            this.eventOid = eventOid;

            // The database lookup runs on the polling thread; the queue was cleared just before,
            // so this task is not removed by that clearing.
            pollingHandler.post(new Runnable() {

                @Override
                public void run() {
                    // grab ScheduleItems pending registration/unregistration in the system.
                    List<String> pendingRegistrationStatus = Arrays.asList(ScheduleItem.RegistrationStatus.pending_registration.name(), ScheduleItem.RegistrationStatus.pending_unregistration.name());
                    List<ScheduleItem> pendingScheduleItems = ScheduleItem.findByCriteria(ScheduleItem.class, "registration_status", pendingRegistrationStatus);
                    for (ScheduleItem pendingItem : pendingScheduleItems) {
                        schedulePollForPendingScheduleItem(pendingItem, eventOid);
                    }
                }
            });
        }
    }

    private void stopPollingForEvent() {
        // we first need to stop any pending callback currently running, then schedulePoll the new ones
        pollingHandler.removeCallbacksAndMessages(null);

        pollingUrls.clear();
    }


    private void schedulePollForPendingScheduleItem(ScheduleItem pendingItem, String eventOid) {
        String requestUrl = pendingItem.getRegistrationStatusUrl();

        // Any status other than pending_registration counts as unregister, which matches here
        // because only the two pending statuses are loaded.
        String operation = ScheduleItem.RegistrationStatus.pending_registration.name().equals(pendingItem.getRegistrationStatus()) ? "register" : "unregister";

        // Falls back to unlimited when the session is not stored locally.
        String sessionCapacityType = "unlimited";
        Session session = SyncObject.findFirstByOid(Session.class, pendingItem.getEntityRecordOid());
        if (session != null){
            sessionCapacityType = session.getCapacityType();
        }

        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(null, pendingItem.getEntityRecordOid(), pendingItem.getOid(), eventOid, operation, sessionCapacityType);
        // A zero delay polls at once; an item without a status URL is dropped by schedulePoll.
        schedulePoll(requestUrl, null, contextWrapper.getJsonObject(), 0);
    }

    /**
     * Each URL has at most one queued poll; a call for an already queued URL is dropped, and its
     * delay and context go unused.
     */
    public void schedulePoll(final String url, final JSONObject body, final JSONObject context, long delaysMillis) {
        if (!TextUtils.isEmpty(url)) {
            if (!pollingUrls.contains(url)) {
                pollingUrls.add(url);
            } else {
                // there is a request with the same url already in the queue, cancelling this request.
                return;
            }
        } else {
            // there is no url to poll from, cancelling this request.
            return;
        }

        CCLogger.log(TAG, "schedulePoll", String.format(Locale.US, "url = \"%s\", context = \"%s\", delayMillis = \"%d\"", url, context, delaysMillis));
        pollingHandler.postDelayed(new Runnable(){

            @Override
            public void run() {
                // Removed before the request goes out so the callback handling this reply can
                // queue the next poll for the same URL.
                pollingUrls.remove(url);
                CompassHttpClient.getInstance().get(url, body, context)
                    .dispatch(SchedulingRequestPollCallback.class);
            }

        }, delaysMillis);
    }

}
