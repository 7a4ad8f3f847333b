/*
 * Data for the main section of an organization detail screen: name, image URL, location and note
 * and bookmark flags. A Builder collects these values, and build() copies them into a new section.
 * The note and bookmark flags can still be changed afterwards through setters, and a
 * BasicDetailMainCallback can be attached. The section can travel in a Parcel, but only the six
 * data fields are written there.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

public class OrganizationDetailMainSection implements Parcelable {

    private String name;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private boolean hasNote;
    private boolean isBookmarked;

    /**
     * Not written to the parcel, so a section rebuilt from a Parcel has a null callback until
     * setDetailMainCallback is called again.
     */
    private BasicDetailMainCallback callback;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts values into the wrong fields. Booleans come back from single bytes, and any
     * non-zero byte means true.
     */
    protected OrganizationDetailMainSection(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        hasNote = in.readByte() != 0x00;
        isBookmarked = in.readByte() != 0x00;
    }

    /**
     * Copies the Builder's values. Builder has no method for hasNote, so it is false here and can
     * only be changed later with setHasNote.
     */
    private OrganizationDetailMainSection (Builder builder) {
        name = builder.name;
        imageUrl = builder.imageUrl;
        locationName = builder.locationName;
        locationOid = builder.locationOid;
        hasNote = builder.hasNote;
        isBookmarked = builder.isBookmarked;
    }

    public String getName() {
        return name;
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

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public BasicDetailMainCallback getDetailMainCallback() {
        return callback;
    }

    public void setDetailMainCallback(BasicDetailMainCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        // Each boolean is encoded as one byte, 1 for true and 0 for false, matching the readByte
        // checks in the Parcel constructor.
        dest.writeByte((byte) (hasNote ? 0x01 : 0x00));
        dest.writeByte((byte) (isBookmarked ? 0x01 : 0x00));
    }

    public static final Creator<OrganizationDetailMainSection> CREATOR = new Creator<OrganizationDetailMainSection>() {
        @Override
        public OrganizationDetailMainSection createFromParcel(Parcel in) {
            return new OrganizationDetailMainSection(in);
        }

        @Override
        public OrganizationDetailMainSection[] newArray(int size) {
            return new OrganizationDetailMainSection[size];
        }
    };

    /**
     * Each setter returns the same Builder, so calls can be chained. Fields left unset are null or
     * false when build() runs. build() can be called more than once, and each call makes a
     * separate section.
     */
    public static class Builder {

        private String name;
        private String imageUrl;
        private String locationName;
        private String locationOid;
        private boolean hasNote;
        private boolean isBookmarked;

        public OrganizationDetailMainSection build() {
            return new OrganizationDetailMainSection(this);
        }

        public Builder name(String name) {
            this.name = name;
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

        public Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }
    }
}
