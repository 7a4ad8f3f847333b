/*
 * Carries the values shown in a location's main detail section: name, url, coordinates and the
 * bookmark and note flags. Instances are made either with Builder or from a Parcel, and
 * writeToParcel and the Parcel constructor must keep the same field order: name, url, latitude,
 * longitude, bookmark byte, note byte. The callback is never parcelled, so an instance restored
 * from a Parcel has none until setDetailMainCallback is called again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

public class LocationDetailMainSection implements Parcelable {

    private BasicDetailMainCallback callback;

    private String name;
    private String url;
    private Double latitude;
    private Double longitude;
    private boolean isBookmarked;
    private boolean hasNote;

    /**
     * Used by Android to rebuild instances; createFromParcel hands the Parcel to the public
     * constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<LocationDetailMainSection> CREATOR =
            new Parcelable.Creator<LocationDetailMainSection>() {

                @Override
                public LocationDetailMainSection createFromParcel(Parcel source) {
                    return new LocationDetailMainSection(source);
                }

                @Override
                public LocationDetailMainSection[] newArray(int size) {
                    return new LocationDetailMainSection[size];
                }
            };

    public LocationDetailMainSection(Parcel source) {
        name = source.readString();
        url = source.readString();
        // Coordinates travel as boxed values, so unset coordinates are restored as null.
        latitude = (Double) source.readValue(Double.class.getClassLoader());
        longitude = (Double) source.readValue(Double.class.getClassLoader());
        // Booleans are read back from single bytes, where any nonzero byte means true, matching
        // the 1 or 0 written by writeToParcel.
        isBookmarked = source.readByte() != 0;
        hasNote = source.readByte() != 0;
    }

    /**
     * Copies every Builder field; the callback is not part of Builder and stays null until it is
     * set.
     */
    private LocationDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.url = builder.url;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.isBookmarked = builder.isBookmarked;
        this.hasNote = builder.hasNote;
    }

    public void setDetailMainCallback(BasicDetailMainCallback callback) {
        this.callback = callback;
    }

    public BasicDetailMainCallback getDetailMainCallback() {
        return callback;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * The two flags stay changeable after building, while name, url and coordinates have no
     * setters.
     */
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        // Writes latitude and longitude as boxed values, so coordinates that were never set
        // are kept as null.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeByte((byte) (isBookmarked ? 1 : 0));
        dest.writeByte((byte) (hasNote ? 1 : 0));
    }

    /**
     * Fields left unset build as null for the text and coordinates and as false for both flags;
     * each setter returns the Builder, so calls can be chained before build.
     */
    public static class Builder {

        private String name;
        private String url;
        private Double latitude;
        private Double longitude;
        private boolean isBookmarked;
        private boolean hasNote;

        public LocationDetailMainSection build() {
            return new LocationDetailMainSection(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder latitude(Double latitute) {
            this.latitude = latitute;
            return this;
        }

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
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
