/*
 * Holds the name, image url and description of a page's detail header. It is made through Builder,
 * and the fields have no setters. It is Parcelable, so it can travel in an Intent or Bundle.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Row model for the main header of a page's detail screen: its name, image and description.
 */
public class PageDetailMainSection implements Parcelable {
    private String name;
    private String imageUrl;
    private String description;

    /**
     * Android calls this to rebuild the section from a parcel. newArray only sizes an empty array
     * for the framework.
     */
    public static final Parcelable.Creator<PageDetailMainSection> CREATOR = new Parcelable.Creator<PageDetailMainSection>() {
        public PageDetailMainSection createFromParcel(Parcel in) {
            return new PageDetailMainSection(in);
        }

        public PageDetailMainSection[] newArray(int size) {
            return new PageDetailMainSection[size];
        }
    };

    private PageDetailMainSection(Builder builder) {
        name = builder.name;
        imageUrl = builder.imageUrl;
        description = builder.description;
    }

    /**
     * The fields are read in the same order writeToParcel writes them: name, imageUrl, then
     * description. Reordering only one side would put each string into the wrong field.
     */
    private PageDetailMainSection(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        description = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(description);
    }

    /**
     * Fields left unset stay null. Each build call makes a new section from the builder's current
     * values, so one builder can make several sections.
     */
    public static class Builder {
        private String name;
        private String imageUrl;
        private String description;

        public PageDetailMainSection build() {
            return new PageDetailMainSection(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }
    }
}
