/*
 * Models a notification row read from v_notifications, carrying the entity it refers to, contact
 * fields, a reminder activity, message, URL, received time and state, all stored by column name
 * through SyncObject. Getters return strings even for the date columns, while date setters route
 * through put with an extra argument or through putUTC. The display name is composed by FullName
 * from first name, last name and stored display name. Elapsed times are measured from the
 * inherited creation date by DateUtility. Identity rests on toString: four fields form the string,
 * its hash is hashCode, and equals compares those hashes.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "v_notifications")
public class EventNotification extends SyncObject implements Parcelable {


    public EventNotification() {
    }

    public EventNotification(Parcel in) {
        // Restores state through SyncObject's Parcel constructor; the CREATOR below calls it when
        // unmarshalling.
        super(in);

    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the view's columns after the inherited ones, keeping insertion order; propertyNames
        // and propertyType rebuild this map on every call.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("contact_display_name", String.class);
        toReturn.put("contact_organization_name", String.class);
        toReturn.put("reminder_activity_name", String.class);
        toReturn.put("reminder_activity_oid", String.class);
        toReturn.put("reminder_activity_start_datetime", Date.class);
        toReturn.put("notification_message", String.class);
        toReturn.put("notification_url", String.class);
        toReturn.put("received_at", Date.class);
        toReturn.put("notification_state", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return this.propertyNamesAndTypes().get(propertyName);
    }

    public String getEntityTableName() {
        return this.getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }
    public String getEntityRecordOid() {
        return this.getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);

    }
    public String getFirstName() {
        return this.getAsString("contact_first_name");
    }

    public void setFirstName(String firstName) {
        this.put("contact_first_name", firstName);
    }

    public String getLastName() {
        return this.getAsString("contact_last_name");
    }

    public void setLastName(String lastName) {
        this.put("contact_last_name", lastName);
    }

    public String getDisplayName() {
        // Builds a FullName from first name, last name and the stored contact_display_name on each
        // call and returns its string form, so the stored display name is not returned directly.
        return new FullName(this.getFirstName(), this.getLastName(), this.getAsString("contact_display_name")).toString();
    }

    public void setDisplayName(String displayName) {
        this.put("contact_display_name", displayName);
    }

    public String getOrganizationName() {
        return this.getAsString("contact_organization_name");
    }

    public void setOrganizationName(String organizationName) {
        this.put("contact_organization_name", organizationName);
    }

    public String getEmail() {
        return this.getAsString("contact_email");
    }

    public void setEmail(String email) {
        this.put("contact_email", email);
    }

    public String getJobTitle() {
        return this.getAsString("contact_job_title");
    }

    public void setJobTitle(String jobTitle) {
        this.put("contact_job_title", jobTitle);
    }

    public String getAvatarUrl() {
        return this.getAsString("contact_avatar_url");
    }

    public void setAvatarURL(String avatar_url) {
        this.put("contact_avatar_url", avatar_url);
    }

    public ILoadable getIcon() {
        String remote = getAvatarUrl();
        // Wraps the avatar URL, as read, in a new ListLoadable on every call.
        return new ListLoadable(remote);
    }

    public String getActivityName() {
        return this.getAsString("reminder_activity_name");
    }

    public void setActivityName(String activityName) {
        this.put("reminder_activity_name", activityName);
    }

    public String getActivityStartDateTime() {
        // Returns the stored value as a string, not a Date, although the column is declared as
        // Date.
        return this.getAsString("reminder_activity_start_datetime");
    }

    public void setActivityStartDateTime(Date actityStartDateTime) {
        // Uses the three-argument put overload with null as its last argument, unlike the plain
        // string setters.
        this.put("reminder_activity_start_datetime", actityStartDateTime, null);
    }

    public String getEventMessage() {
        return this.getAsString("notification_message");
    }

    public void setEventMessage(String eventMessage) {
        this.put("notification_message", eventMessage);
    }

    public long getElapsedTimeInSecondsSinceCreation() {
        // Measured from the inherited creation date, not from received_at; the minute and hour
        // variants below use the same base.
        return DateUtility.getElapsedTimeInSecondsSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInMinutesSinceCreation() {
        return DateUtility.getElapsedTimeInMinutesSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInHoursSinceCreation() {
        return DateUtility.getElapsedTimeInHoursSinceCreation(getCreatedAt());
    }
    public String getNotificationUrl() {
        return this.getAsString("notification_url");
    }

    public void setNotificationUrl(String  nxUrl) {
        this.put("notification_url", nxUrl);
    }

    public String getSessionOid() {
        return this.getAsString("reminder_activity_oid");
    }

    public void setSessionOid(String  sessionOid) {
        this.put("reminder_activity_oid", sessionOid);
    }

    public String getReceivedAt() {
        return this.getAsString("received_at");
    }

    public void setReceivedAt(Date actityStartDateTime) {
        // Stored through putUTC, unlike setActivityStartDateTime, so received_at is written by
        // that UTC-specific path.
        this.putUTC("received_at", actityStartDateTime);
    }

    public String getNotificationState() {
        return this.getAsString("notification_state");
    }

    public void setNotificationState(String  notificationState) {
        this.put("notification_state", notificationState);
    }

    @Override
    public String toString() {
        // Oid, entity table, entity record and display name form this string, which also drives
        // hashCode and equals.
        return getFormattedValues("oid", "entity_table_name", "entity_record_oid", "contact_display_name");
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof EventNotification) {
                EventNotification that = (EventNotification) obj;
                // Equality is decided by comparing hashCodes, that is the hashes of the toString
                // values. A null argument gives false, and any other type defers to super.equals.
                result = (this.hashCode() == that.hashCode());
            } else {
                result = super.equals(obj);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static field to rebuild instances; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<EventNotification> CREATOR = new Creator<EventNotification>() {
        public EventNotification createFromParcel(Parcel in) {
            return new EventNotification(in);
        }

        public EventNotification[] newArray(int size) {
            return new EventNotification[size];
        }
    };
}
