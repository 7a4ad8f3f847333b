/*
 * Keeps PollingSDK started for at most one event at a time and restarts it when that event's
 * surveys change. initializePollingSDK stops and restarts the SDK with a DefaultInitializer for a
 * new event oid and registers a local broadcast receiver. On a database migration or survey update
 * broadcast, that receiver compares the SDK's survey ids with those stored in the survey table and
 * forces a restart when they differ. DefaultInitializer gives the SDK the application context,
 * base URL, allowed survey ids and respondent access token. eventOid and receiver live on the
 * single shared instance.
 */
package com.pelnenix.pollingsdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.StartOptions;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.init.UserProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * a manager class who is starting the PollingSDK for launching survey/poll
 */
public class SurveyPollingInitializer {
    private static final String TAG = SurveyPollingInitializer.class.getSimpleName();
    /**
     * The oid the SDK was last started for; null after stopPollingSDK.
     */
    private String eventOid;
    /**
     * The currently registered receiver, replaced on each restart.
     */
    BroadcastReceiver receiver;
    // default initializer of PollingSDK to use
    private static SurveyPollingInitializer instance = new SurveyPollingInitializer();
    /**
     * Read once when the class loads, so the ApplicationDelegate context must already be available
     * then.
     */
    public static final String SURVEY_HOST_URL = ApplicationDelegate.getContext().getString(R.string.survey_polling_server);

    // private constructor
    private SurveyPollingInitializer() {
    }

    /**
     * get default initializer for PollingSDK
     */
    public static SurveyPollingInitializer getInstance() {
        return instance;
    }

    /**
     * initialize Polling SDK with one registered event (only one event can be registered for Polling SDK)
     */
    public void initializePollingSDK(String newEventOid) {
        // A null or empty oid is ignored and the SDK is left as it is.
        if (!TextUtils.isEmpty(newEventOid)) {
            // Restarts only if the SDK is not running or the event changed; the same running event
            // is a no-op, which is why forceInitializePollingSDK stops first.
            if (!PollingSDK.initialized() || !newEventOid.equals(eventOid)) {
                PollingSDK.stop();
                this.eventOid = newEventOid;
                PollingSDK.start(new DefaultInitializer(newEventOid));
                initBroadcastReceiver();
            }
        }
    }

    // force to re-initializing PollingSDK
    public void forceInitializePollingSDK(String newEventOid) {
        // Stopping clears eventOid, so the following initialize always restarts unless the oid is
        // empty.
        stopPollingSDK();
        initializePollingSDK(newEventOid);
    }

    // stop PollingSDK
    public void stopPollingSDK() {
        unregisterBroadcastReceiver();
        PollingSDK.stop();
        this.eventOid = null;
    }

    private void initBroadcastReceiver() {
        // Unregistering first avoids a double registration, which would handle each broadcast
        // twice.
        unregisterBroadcastReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.didMigrateDb":
                        String oid = null;
                        if (intent.getExtras() != null) {
                            oid = intent.getExtras().getString("oid");
                        }
                        // Only a migration of the currently selected event can trigger a restart.
                        if (oid != null && oid.equals(Event.getSelectedEventOid())) {
                            if (isAllowedSurveysChanged()) {
                                forceInitializePollingSDK(oid);
                            }
                        }
                        break;
                    case "com.pelnenix.eventSurveyUpdated":
                        // If no event is selected the oid is null, so the SDK is stopped and not
                        // restarted.
                        if (isAllowedSurveysChanged()) {
                            forceInitializePollingSDK(Event.getSelectedEventOid());
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.didMigrateDb");
        filter.addAction("com.pelnenix.eventSurveyUpdated");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (broadcastManager != null) {
            broadcastManager.registerReceiver(receiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Returns true when the SDK is not initialized or its survey ids differ from the table.
     * Example: SDK {1,2} and table [2,1,1] become the set {1,2}, which is equal, so the result is
     * false.
     */
    public static boolean isAllowedSurveysChanged() {
        boolean toReturn = true;
        if (PollingSDK.initialized()) {
            Set<Long> allowedSurveyInPolling = PollingSDK.getSurveyStates().keySet();
            Set<Long> surveysInTable = new HashSet<>(getAllowedSurveysFromTable());
            if (!allowedSurveyInPolling.equals(surveysInTable)) {
                toReturn = true;
            } else {
                toReturn = false;
            }
        }
        return toReturn;
    }

    public static List<Long> getAllowedSurveysFromTable() {
        // Surveys without an SDK id are skipped, and a null list gives an empty result.
        List<Survey> surveys = SyncObject.findByCriteria(Survey.class, null);
        List<Long> toReturn = new ArrayList<>(surveys == null ? 0 : surveys.size());
        if (surveys != null) {
            for (Survey survey : surveys) {
                Long surveyId = survey.getZenlavoSurveyId();
                if (surveyId != null) {
                    toReturn.add(surveyId);
                }
            }
        }
        return toReturn;
    }

    /**
     * default PollingSDK start options to start SDK,
     * it supplies the surveys stored for the registered event
     */
    public static class DefaultInitializer extends StartOptions implements SurveyGroup, SurveyStateUpdate {
        /**
         * Stored for this start, but getRat reads the currently selected event instead.
         */
        final String eventOid;

        public DefaultInitializer(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public SurveyStateUpdate getSurveyStateUpdateCallback() {
            return this;
        }

        @Override
        public Context getContext() {
            return ApplicationDelegate.getContext();
        }

        @Override
        public UserProfile getUserProfile() {
            return null;
        }

        @Override
        public SurveyGroup getSurveyGroup() {
            return this;
        }

        @Override
        public URL getBasePath() {
            // Returns null when SURVEY_HOST_URL is not a valid URL.
            URL baseUrl = null;
            try {
                baseUrl = new URL(SURVEY_HOST_URL);
            } catch (MalformedURLException ignore) {

            }
            return baseUrl;
        }

        /**
         * empty callback implementation the SDK uses to provide insights into its internal state.
         */
        @Override
        public void updateSurveyState(Long aLong, SurveyStateEnum surveyStateEnum) {
            // empty implementation
        }

        /**
         * Supply a comprehensive list of surveys that should be accessible to the current user.
         */
        @Override
        public List<Long> getSurveyIds() {
            // Queried from the table on each call, so it reflects the table at the time the SDK
            // asks.
            List<Long> allowedSurveys = getAllowedSurveysFromTable();
            return allowedSurveys;
        }

        @Override
        public String getRat() {
            // Null when no event is selected.
            return Event.getSelectedEventOid() == null ? null : SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
        }
    }
}
