/*
 * Launches a survey or poll for the selected event through PollingSDK and shows an alert when it
 * cannot. The instance launchSurvey builds a context UUID and a metadata map from the survey and
 * its related Session, Organization or Person, and checks the event's feature flags. It then hands
 * off to the static launchSurvey, which logs analytics and calls PollingSDK.launch with this
 * helper as the callback. call receives the outcome, opens PollingSDKActivity on success or shows
 * an error, and clears the static isPreparingToLaunchSurvey flag that blocks overlapping launches.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.zenlavo.pollingsdk.NotInitializedException;
import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * handle interactions for {@link PollingSDK} during Survey and Poll
 */
public class SurveyHelper implements LaunchStatus {
    private static final String TAG = SurveyHelper.class.getSimpleName();
    /**
     * Stays "unknown" unless the survey has a getZenlavoSurveyId value; call reads it later to
     * pick the error message.
     */
    private String surveyType = "unknown";
    /**
     * Static, so it is shared by every helper: while it is true, the static launchSurvey only logs
     * and skips the launch without invoking any callback.
     */
    public static boolean isPreparingToLaunchSurvey = false;
    public final Survey survey;
    public final SyncObject relatedEntity;
    /**
     * Held weakly so the helper does not keep the activity alive; getActivityContext can therefore
     * return null.
     */
    public final WeakReference<Context> activityContextRef;

    /**
     * @param activityContext activity context to use
     */
    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context activityContext) {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.activityContextRef = new WeakReference<>(activityContext);
    }

    private Context getActivityContext() {
        return activityContextRef.get();
    }

    /**
     * Launch survey or poll using {@link PollingSDK}. Caller needs making sure the
     * {@link PollingSDK} is initialized.
     */
    public void launchSurvey() {
        // With no selected event the method returns silently, with no dialog and no callback.
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        // surveyContext stays null when the survey is missing or has no SDK id; the static
        // launchSurvey then reports NOT_READY.
        UUID surveyContext = null;
        if (survey != null && survey.getZenlavoSurveyId() != null) {
            surveyType = survey.getSurveyType();
            String sessionExternalRefId = relatedEntity instanceof Session ? ((Session) relatedEntity).getExternalRef() : null;
            surveyContext = Survey.generateSurveyContext(event.getOid(),
                    survey.getZenlavoSurveyId().toString(),
                    relatedEntity == null ? null : relatedEntity.getOid(),
                    survey.getContextUuidGeneratorType(),
                    sessionExternalRefId);
        }
        // With the "polling" feature on, the survey type decides which event feature is required:
        // standard needs SURVEY, polling needs POLL, and any other type passes both checks.
        if (ApplicationSettings.isFeatureEnabled("polling")) {
            if (!event.featureEnabled(Event.Feature.SURVEY) && Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.survey_not_available_error_message);
                return;
            } else if (!event.featureEnabled(Event.Feature.POLL) && Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.poll_not_available_error_message);
                return;
            }
        } else {
            // In this branch the polling check is always true, so only the SURVEY feature gates
            // the launch, whatever the survey type.
            if (!ApplicationSettings.isFeatureEnabled("polling") &&
                    !event.featureEnabled(Event.Feature.SURVEY)) {
                showErrorDialog(R.string.survey_not_available_error_message);
                return;
            }
        }
        // The map stays empty when there is no related entity.
        Map<String, Object> surveyMetaData = new HashMap<>();
        String capturedName = null;
        String entityType = null;
        if (relatedEntity != null) {
            if (relatedEntity instanceof Session) {
                Session session = (Session) relatedEntity;
                // The captured name is the session name followed by its start time in the selected
                // event's time zone with a zone abbreviation; Locale.US keeps the digits and zone
                // text independent of the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                sdf.setTimeZone(Event.getSelectedEventTimeZone());
                capturedName = String.format("%s %s", session.getName(), sdf.format(session.getStartDatetime()));
                entityType = "activities";
            } else if (relatedEntity instanceof Organization) {
                Organization organization = (Organization) relatedEntity;
                capturedName = organization.getOrganizationName();
                entityType = "organizations";
            } else if (relatedEntity instanceof Person) {
                Person person = (Person) relatedEntity;
                capturedName = person.getDisplayName();
                // An empty display name falls back to "first last"; a null part prints as "null".
                if (TextUtils.isEmpty(capturedName)) {
                    capturedName = String.format("%s %s", person.getFirstName(), person.getLastName());
                }
                entityType = "people";
            }

            // The metadata uses "Activity" for sessions and the simple class name otherwise, while
            // the entityType local uses the plural table names passed to analytics.
            if (relatedEntity instanceof Session) {
                surveyMetaData.put("entityType", "Activity");
            } else {
                surveyMetaData.put("entityType", relatedEntity.getClass().getSimpleName());
            }
            surveyMetaData.put("entityOid", relatedEntity.getOid());
            surveyMetaData.put("capturedName", capturedName);
        }

        // Passes this helper as the callback, so call runs with the launch result.
        launchSurvey(survey, surveyContext, surveyMetaData, relatedEntity == null ? null : relatedEntity.getOid(), entityType, event, this);
    }

    /**
     * call back triggered after PollingSDK #launch method
     *
     * @param launchStateEnum launch state
     */
    @Override
    public void call(LaunchStateEnum launchStateEnum) {

        // Exiting here also clears the flag so later launches are not blocked; no dialog is shown
        // because there is no usable context.
        if (getActivityContext() == null || (getActivityContext() instanceof Activity && ((Activity) getActivityContext()).isFinishing())) {
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }
        switch (launchStateEnum) {
            case SUCCESS:
                ((Activity) getActivityContext()).startActivityForResult(new Intent(getActivityContext(), PollingSDKActivity.class), 2937);
                break;
            default:
                CCLogger.warn(TAG, "survey or poll is not launched successfully, launch state: " + launchStateEnum.toString());
                // Unrecognised survey types fall back to the survey message.
                if (ApplicationSettings.isFeatureEnabled("polling")) {
                    if (Survey.SurveyType.STANDARD.value().equals(surveyType)) {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    } else if (Survey.SurveyType.POLLING.value().equals(surveyType)) {
                        showErrorDialog(R.string.poll_not_available_error_message);
                    } else {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    }
                } else {
                    showErrorDialog(R.string.survey_not_available_error_message);
                }
        }
        // Reached on every path except the early return, which clears the flag itself.
        isPreparingToLaunchSurvey = false;
    }

    /**
     * show error dialog with ok button
     *
     * @param stringId string id for error message text.
     */
    public void showErrorDialog(int stringId) {
        // A collected context is passed through as null.
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(), stringId, R.string.universal_ok, null);
    }

    /**
     * Launch survey/poll under some checks in case {@link PollingSDK} is unable to
     * launch survey/poll.
     *
     * @param survey                   survey
     * @param surveyContext            survey context instance
     * @param surveyMetaData           survey meta data instance
     * @param entityOid                related entity (activities, organizations and people) oid
     * @param entityTableName          related entity (activities, organizations and people) table name.
     * @param activeEvent              event that is currently selected
     * @param launchStatusCallback     launch status call back.
     */
    public static void launchSurvey(Survey survey, UUID surveyContext, Map<String, Object> surveyMetaData, String entityOid,
                                    String entityTableName, Event activeEvent, LaunchStatus launchStatusCallback) {
        // Analytics are logged whenever a survey exists, even if the launch is then refused or
        // skipped.
        if(survey != null){
            AnalyticsEngine.logEventSurveyAction(activeEvent, survey, entityOid, entityTableName);
        }
        // NOT_READY is delivered synchronously, so call runs before this method returns.
        if (survey == null || !survey.isLive() || survey.getZenlavoSurveyId() == null) {
            launchStatusCallback.call(LaunchStateEnum.NOT_READY);
        } else {
            // No callback runs on this path, so the caller shows no dialog.
            if (isPreparingToLaunchSurvey) {
                CCLogger.warn(TAG, "prevent surveyId " + survey.getZenlavoSurveyId() + " from launch because there is other survey during launching state");
            } else {
                // Set before launching so re-entrant requests are rejected until call resets it.
                isPreparingToLaunchSurvey = true;
                try {
                    PollingSDK.launch(survey.getZenlavoSurveyId(), surveyContext, surveyMetaData, launchStatusCallback);
                } catch (NotInitializedException e) {
                    CCLogger.error(TAG, "launchSurvey", e.getMessage());
                    // Reporting through the callback lets call show the error and reset the flag.
                    launchStatusCallback.call(LaunchStateEnum.SDK_NOT_INITIALIZED);
                }
            }
        }
    }
}
