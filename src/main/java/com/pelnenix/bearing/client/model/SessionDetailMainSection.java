/*
 * Carries the display values for the main detail section of a session and moves them between
 * Android components as a Parcelable. Instances are made through the nested Builder, which sets
 * the strings and the four session flags. The schedule action and capacity status start at the
 * Builder defaults and, like the callback and the schedule-button flag, are changed afterwards
 * through setters. writeToParcel and the Parcel constructor walk the fields in the same order.
 * Neither touches the callback or the schedule-button flag, so a recreated instance has a null
 * callback and the button flag back at true.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * Holder object for the display-related information of a session's main detail section.
 */
public class SessionDetailMainSection implements Parcelable {
    private String oid;
    private String tableName;
    private String sessionName;
    private String time;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private String parentName;
    private String parentOid;
    private String trackName;
    private String trackColor;
    private String codeName;
    private String iconName;
    private boolean isSubsession;
    private boolean hasSubsessions;
    private boolean hasReminder;
    private boolean isBookmarked;
    /**
     * Defaults to NO_AVAILABLE_ACTION when built, because the Builder has no method for it;
     * callers replace it through setAvailableScheduleAction.
     */
    private AvailableAction availableScheduleAction;
    /**
     * Held only in memory: it is neither written to nor read from a Parcel, so it has to be set
     * again with setSessionDetailMainCallback after the object is unparceled.
     */
    private SessionDetailMainCallback callback;
    /**
     * Starts true for both built and unparceled instances, since the Parcel constructor never
     * reads it; only setIsScheduleButtonEnabled changes it.
     */
    private boolean isScheduleButtonEnabled = true;
    /**
     * Starts at 0 from the Builder, can be changed through setCapacityStatus, and is carried
     * through the Parcel as an int.
     */
    private int capacityStatus;

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SessionDetailMainSection> CREATOR = new Parcelable.Creator<SessionDetailMainSection>() {
        public SessionDetailMainSection createFromParcel(Parcel in) {
            return new SessionDetailMainSection(in);
        }

        public SessionDetailMainSection[] newArray(int size) {
            return new SessionDetailMainSection[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them: thirteen strings, four flag
     * bytes, the serialized schedule action, then the capacity int. Adding or moving a field on
     * one side without the other shifts every later read.
     */
    protected SessionDetailMainSection(Parcel in) {
        oid = in.readString();
        tableName = in.readString();
        sessionName = in.readString();
        time = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        parentName = in.readString();
        parentOid = in.readString();
        trackName = in.readString();
        trackColor = in.readString();
        codeName = in.readString();
        iconName = in.readString();
        // Each flag was written as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isSubsession = in.readByte() != 0;
        hasSubsessions = in.readByte() != 0;
        hasReminder = in.readByte() != 0;
        isBookmarked = in.readByte() != 0;
        // The action was stored with writeSerializable, so this cast restores the AvailableAction
        // value written on the other side.
        availableScheduleAction = (AvailableAction) in.readSerializable();
        capacityStatus = in.readInt();
    }

    /**
     * Builder class for SessionDetailMainSection.
     */
    public static class Builder {
        private String oid;
        private String tableName;
        private String sessionName;
        private String time;
        private String imageUrl;
        private String locationName;
        private String locationOid;
        private String parentName;
        private String parentOid;
        private String trackName;
        private String trackColor;
        private String codeName;
        private String iconName;
        private boolean isSubsession;
        private boolean hasSubsessions;
        private boolean hasReminder;
        private boolean isBookmarked;
        /**
         * Built sections start with no schedule action and a capacity status of 0. No Builder
         * method changes either one, so both have to be set on the built object when needed.
         */
        private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;
        private int capacityStatus = 0;

        /**
         * Each call creates a new section from the Builder's current values, so one Builder can
         * produce several instances.
         */
        public SessionDetailMainSection build() {
            return new SessionDetailMainSection(this);
        }

        public Builder oid(String oid) {
            this.oid = oid;
            return this;
        }

        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder sessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public Builder time(String time) {
            this.time = time;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder locationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public Builder locationOid(String locationOid) {
            this.locationOid = locationOid;
            return this;
        }

        public Builder parentName(String parentName) {
            this.parentName = parentName;
            return this;
        }

        public Builder parentOid(String parentOid) {
            this.parentOid = parentOid;
            return this;
        }

        public Builder trackName(String trackName) {
            this.trackName = trackName;
            return this;
        }

        public Builder trackColor(String trackColor) {
            this.trackColor = trackColor;
            return this;
        }

        public Builder codeName(String codeName) {
            this.codeName = codeName;
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public Builder isSubsession(boolean isSubsession) {
            this.isSubsession = isSubsession;
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions) {
            this.hasSubsessions = hasSubsessions;
            return this;
        }

        public Builder hasReminder(boolean hasReminder) {
            this.hasReminder = hasReminder;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }
    }

    /**
     * Copies every Builder value, including the two defaults the Builder never exposes; callback
     * and the schedule-button flag keep their field defaults, null and true.
     */
    private SessionDetailMainSection(Builder builder) {
        oid = builder.oid;
        tableName = builder.tableName;
        sessionName = builder.sessionName;
        time = builder.time;
        imageUrl = builder.imageUrl;
        locationName = builder.locationName;
        locationOid = builder.locationOid;
        parentName = builder.parentName;
        parentOid = builder.parentOid;
        trackName = builder.trackName;
        trackColor = builder.trackColor;
        codeName = builder.codeName;
        iconName = builder.iconName;
        isSubsession = builder.isSubsession;
        hasSubsessions = builder.hasSubsessions;
        hasReminder = builder.hasReminder;
        isBookmarked = builder.isBookmarked;
        availableScheduleAction = builder.availableScheduleAction;
        capacityStatus = builder.capacityStatus;
    }

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return locationOid;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return parentOid;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isSubsession() {
        return isSubsession;
    }

    public boolean hasReminder() {
        return hasReminder;
    }

    /**
     * The reminder flag can change after building, and the new value is what writeToParcel writes.
     */
    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * The bookmark flag is also mutable after building and is carried through the Parcel as a
     * single byte.
     */
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.callback = callback;
    }

    public void setAvailableScheduleAction(AvailableAction availableScheduleAction) {
        this.availableScheduleAction = availableScheduleAction;
    }

    public AvailableAction getAvailableScheduleAction() {
        return availableScheduleAction;
    }

    public void setCapacityStatus(int capacityStatus) {
        this.capacityStatus = capacityStatus;
    }

    public int getCapacityStatus() {
        return capacityStatus;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }

    public void setIsScheduleButtonEnabled(boolean enableScheduleButton) {
        isScheduleButtonEnabled = enableScheduleButton;
    }

    public boolean isScheduleButtonEnabled() {
        return isScheduleButtonEnabled;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the values written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in the same order the Parcel constructor reads them; callback and
        // isScheduleButtonEnabled are left out.
        dest.writeString(oid);
        dest.writeString(tableName);
        dest.writeString(sessionName);
        dest.writeString(time);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        dest.writeString(parentName);
        dest.writeString(parentOid);
        dest.writeString(trackName);
        dest.writeString(trackColor);
        dest.writeString(codeName);
        dest.writeString(iconName);
        // Booleans go in as single bytes, 1 or 0, matching the readByte() != 0 checks on the
        // reading side.
        dest.writeByte((byte) (isSubsession ? 1 : 0));
        dest.writeByte((byte) (hasSubsessions ? 1 : 0));
        dest.writeByte((byte) (hasReminder ? 1 : 0));
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        // Writes the enum as a Serializable, which the reading side casts back to AvailableAction.
        dest.writeSerializable(availableScheduleAction);
        dest.writeInt(capacityStatus);
    }
}
