/*
 * Lists every event the app tracks as a constant paired with its lower snake-case wire string, and
 * SharedTracker.track receives that string through toString. Each string here is distinct, so
 * every constant maps to exactly one event in the reports.
 */
package com.pelnenix.util.analytics;

/**
 * The metrics (tracker events) the app sends; toString gives the wire string used as the event
 * name, so renaming a constant is harmless but changing its string splits reports.
 */
public enum TrackedActionType {

    /**
     * Each wire string is the constant's name in lower case. Keeping to that pattern makes a
     * constant easy to find from an event name seen in a report.
     */
    ACCOUNT_AUTH("account_auth"),
    APP_SESSION_STARTED("app_session_started"),
    APP_SESSION_ENDED("app_session_ended"),
    APP_PAGE_VIEWED("app_page_viewed"),
    EVENT_SESSION_STARTED("event_session_started"),
    EVENT_SESSION_ENDED("event_session_ended"),
    EVENT_DIRECTORY_ACTION("event_directory_action"),
    EVENT_DOWNLOADED("event_downloaded"),
    EVENT_REMOVED("event_removed"),
    EVENT_PAGE_VIEWED("event_page_viewed"),
    EVENT_ITEM_SELECTED("event_item_selected"),
    EVENT_EXTRAS_OPENED("event_extras_opened"),
    EVENT_EXTERNAL_LINK_VIEWED("event_external_link_viewed"),
    EVENT_ATTACHMENT_VIEWED("event_attachment_viewed"),
    EVENT_BOOKMARK_CREATED("event_bookmark_created"),
    EVENT_NOTE_TAKEN("event_note_taken"),
    EVENT_REMINDER_SET("event_reminder_set"),
    EVENT_SCHEDULE_ITEM("event_schedule_item"),
    SESSION_RESERVATION_ERROR("session_reservation_error"),
    EVENT_FILTER_APPLIED("event_filter_applied"),
    EVENT_TAG_TAPPED("event_tag_tapped"),
    EVENT_RATING_TAPPED("event_rating_tapped"),
    EVENT_LOCATION_NAVIGATED("event_location_navigated"),
    EVENT_CONTACT_SHARED("event_contact_shared"),
    EVENT_CONTACT_ACCEPTED("event_contact_accepted"),
    EVENT_CONTACT_IGNORED("event_contact_ignored"),
    EVENT_CONTACT_REMOVED("event_contact_removed"),
    EVENT_DATA_EXPORT("event_data_export"),
    EVENT_MESSAGE_END("event_message_end"),
    EVENT_SOCIAL_ACTION("event_social_action"),
    EVENT_PHOTO_TAKEN("event_photo_taken"),
    EVENT_PHOTO_VIEWED("event_photo_viewed"),
    EVENT_PUSH_NOTIFICATION_VIEWED("event_push_notification_viewed"),
    EVENT_ALERT_ACTION("event_alert_action"),
    EVENT_SURVEY_ACTION("event_survey_action"),
    EVENT_LEAD_ACTION("event_lead_action"),
    EVENT_BEACON_TRIGGERED("event_beacon_triggered"),
    LIVE_QA_ACTION("live_qa_action"),
    PROFILE_ACTION("profile_action"),
    QR_SCAN("qr_scan");

    /**
     * This is the wire string returned by toString. name() still gives the upper-case constant
     * name, so code that builds event names must use toString instead.
     */
    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
