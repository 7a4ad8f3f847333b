/*
 * Holds one person's display fields (name, job title, organization, image URL) and two flags,
 * bookmarked and has-note, and carries them between Android components as a Parcelable. An
 * instance comes either from the Builder or from a Parcel, and both paths fill the same six
 * fields. The callback is set only through setDetailMainCallback. The two flags keep setters after
 * construction, so they can be flipped without building a new object.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

public class PersonDetailMainSection implements Parcelable {
    private String                 name;
    private String                 jobTitle;
    private String                 organization;
    private String                 imageUrl;
    private boolean                isBookmarked;
    private boolean                hasNote;
    /**
     * The callback is neither written by writeToParcel nor set by the Builder, so an instance from
     * either path holds null here until setDetailMainCallback is called.
     */
    private BasicDetailMainCallback callback;


    public void setDetailMainCallback(BasicDetailMainCallback callback) {
        this.callback = callback;
    }


    public BasicDetailMainCallback getDetailMainCallback() {
        return callback;
    }


    public String getName() {
        return name;
    }


    public String getJobTitle() {
        return jobTitle;
    }


    public String getOrganization() {
        return organization;
    }


    public String getImageUrl() {
        return imageUrl;
    }


    public boolean isBookmarked() {
        return isBookmarked;
    }


    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }


    public boolean hasNote() {
        return hasNote;
    }


    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes the four strings and then both flags as a byte of 1 or 0. The Parcel constructor
     * reads them back in exactly this order, so adding or reordering a field means changing both
     * methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.jobTitle);
        dest.writeString(this.organization);
        dest.writeString(this.imageUrl);
        dest.writeByte((byte)(isBookmarked ? 1 : 0));
        dest.writeByte(( byte ) (hasNote ? 1 : 0));
    }


    /**
     * Reads fields in the order writeToParcel wrote them, and any nonzero byte counts as true; a
     * bookmarked flag written as 1 therefore reads back as true.
     */
    public PersonDetailMainSection(Parcel source) {
        this.name = source.readString();
        this.jobTitle = source.readString();
        this.organization = source.readString();
        this.imageUrl = source.readString();
        this.isBookmarked = source.readByte() != 0;
        this.hasNote = source.readByte() != 0;
    }


    public static final Parcelable.Creator<PersonDetailMainSection> CREATOR = new Parcelable.Creator<PersonDetailMainSection>() {
        public PersonDetailMainSection createFromParcel(Parcel source) {
            return new PersonDetailMainSection(source);
        }


        public PersonDetailMainSection[] newArray(int size) {
            return new PersonDetailMainSection[size];
        }
    };


    /**
     * Copies the builder's values one by one, so later calls on the same Builder do not change an
     * object that is already built.
     */
    private PersonDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.jobTitle = builder.jobTitle;
        this.organization = builder.organization;
        this.imageUrl = builder.imageUrl;
        this.isBookmarked = builder.isBookmarked;
        this.hasNote = builder.hasNote;
    }


    /**
     * A field left unset before build() keeps its Java default, a null string or a false flag.
     * Each setter returns this so calls chain, e.g. new
     * Builder().name("A").isBookmarked(true).build().
     */
    public static class Builder {
        private String  name;
        private String  jobTitle;
        private String  organization;
        private String  imageUrl;
        private boolean isBookmarked;
        private boolean hasNote;


        public PersonDetailMainSection build() {
            return new PersonDetailMainSection(this);
        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }


        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }


        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }


        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }


        public Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }


        public Builder hasNote(boolean hasNote) {
            this.hasNote = hasNote;
            return this;
        }
    }
}
