/*
 * Carries the display data for the main section of a contactable person's detail screen: the name,
 * initials, job title, company and image URL, a warning text resource, and the flags and state
 * value that drive the note, messaging, contact and meeting controls. Instances come from the
 * nested Builder or are rebuilt from a Parcel, and the Parcel constructor reads fields in exactly
 * the order writeToParcel writes them. The callback lives only in memory and is never written to
 * the Parcel, so a copy rebuilt from a Parcel has a null callback until setCallback is called. A
 * few fields can still change after construction through setters.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;

public class ContactablePersonDetailMainSection implements Parcelable {

    /**
     * The Parcelable contract requires this; the platform uses it to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<ContactablePersonDetailMainSection> CREATOR = new Creator<ContactablePersonDetailMainSection>() {

        @Override
        public ContactablePersonDetailMainSection createFromParcel(Parcel source) {
            return new ContactablePersonDetailMainSection(source);
        }

        @Override
        public ContactablePersonDetailMainSection[] newArray(int size) {
            return new ContactablePersonDetailMainSection[size];
        }
    };

    /**
     * Not parceled, so it must be set again on any copy created from a Parcel.
     */
    private ContactablePersonDetailMainCallback callback;
    private String name;
    private String initials;
    private String jobTitle;
    private String company;
    private String imageUrl;

    /**
     * Stored as a plain int; the Builder leaves it at 0 unless warnintTextRes is called.
     */
    private int warningTextRes;
    private boolean fillNoteButton;
    private boolean addMessagingIcon;
    private boolean fillMessagingIcon;
    /**
     * This class only stores and parcels the value. It defaults to 0 from the Builder, and
     * setContactButtonState can change it later.
     */
    private int contactButtonState;
    private boolean addMeetingIcon;


    /**
     * Reads eleven values in write order: five strings, the warning int, three booleans as bytes,
     * the contact state int, and then the meeting boolean. Any non-zero byte reads as true. If
     * writeToParcel changes without the same change here, every later field is misaligned.
     */
    public ContactablePersonDetailMainSection(final Parcel source) {
        name = source.readString();
        initials = source.readString();
        jobTitle = source.readString();
        company = source.readString();
        imageUrl = source.readString();
        warningTextRes = source.readInt();
        fillNoteButton = source.readByte() != 0;
        addMessagingIcon = source.readByte() != 0;
        fillMessagingIcon = source.readByte() != 0;
        contactButtonState = source.readInt();
        addMeetingIcon = source.readByte() != 0;

    }

    /**
     * Copies every Builder field. fillMessagingIcon always arrives false, because no Builder
     * method sets it; call setFillMessagingIcon afterwards to change it.
     */
    private ContactablePersonDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.initials = builder.initials;
        this.jobTitle = builder.jobTitle;
        this.company = builder.company;
        this.imageUrl = builder.imageUrl;
        this.warningTextRes = builder.warningTextRes;
        this.fillNoteButton = builder.fillNoteButton;
        this.addMessagingIcon = builder.addMessagingIcon;
        this.fillMessagingIcon = builder.fillMessagingIcon;
        this.contactButtonState = builder.contactButtonState;
        this.addMeetingIcon = builder.addMeetingIcon;
    }

    public void setCallback(ContactablePersonDetailMainCallback callback) {
        this.callback = callback;
    }

    public ContactablePersonDetailMainCallback getCallback() {
        return callback;
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWarningTextRes() {
        return warningTextRes;
    }

    /**
     * Apart from the callback, only fillNoteButton, fillMessagingIcon and contactButtonState can
     * change after construction.
     */
    public void setFillNoteButton(boolean fillNoteButton) {
        this.fillNoteButton = fillNoteButton;
    }

    public boolean shouldFillNoteButton() {
        return fillNoteButton;
    }

    public boolean shouldAddMessagingIcon() {
        return addMessagingIcon;
    }

    public void setFillMessagingIcon(boolean fillMessagingIcon) {
        this.fillMessagingIcon = fillMessagingIcon;
    }

    public boolean shouldFillMessagingIcon() {
        return fillMessagingIcon;
    }

    public int getContactButtonState() {
        return contactButtonState;
    }

    public void setContactButtonState(int contactButtonState) {
        this.contactButtonState = contactButtonState;
    }

    public boolean shouldAddMeetingIcon() {
        return addMeetingIcon;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(initials);
        dest.writeString(jobTitle);
        dest.writeString(company);
        dest.writeString(imageUrl);
        dest.writeInt(warningTextRes);
        // Each boolean is written as byte 1 or 0, which the != 0 checks in the Parcel constructor
        // turn back into true or false.
        dest.writeByte((byte) (fillNoteButton ? 1 : 0));
        dest.writeByte((byte) (addMessagingIcon ? 1 : 0));
        dest.writeByte((byte) (fillMessagingIcon ? 1 : 0));
        dest.writeInt(contactButtonState);
        dest.writeByte((byte) (addMeetingIcon ? 1 : 0));

    }

    /**
     * Fields that are never set keep the Java defaults: null strings, 0 ints and false flags. Each
     * setter returns this for chaining, and every build() call gives a new instance from the
     * current values.
     */
    public static class Builder {
        private String name;
        private String initials;
        private String jobTitle;
        private String company;
        private String imageUrl;

        private int warningTextRes;
        private boolean fillNoteButton;
        private boolean addMessagingIcon;
        private boolean fillMessagingIcon;
        private int contactButtonState;
        private boolean addMeetingIcon;

        public ContactablePersonDetailMainSection build() {
            return new ContactablePersonDetailMainSection(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder initials(String initials) {
            this.initials = initials;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder warnintTextRes(int warningTextRes) {
            this.warningTextRes = warningTextRes;
            return this;
        }

        public Builder fillNoteButton(boolean fillNoteButton) {
            this.fillNoteButton = fillNoteButton;
            return this;
        }

        public Builder addMessagingIcon(boolean addMessagingIcon) {
            this.addMessagingIcon = addMessagingIcon;
            return this;
        }

        public Builder contactButtonState(int contactButtonState) {
            this.contactButtonState = contactButtonState;
            return this;
        }

        public Builder addMeetingIcon(boolean addMeetingIcon) {
            this.addMeetingIcon = addMeetingIcon;
            return this;
        }
    }

}
