/*
 * Holds one custom field for a detail screen: a title, its text and a type string. Instances come
 * from the Builder or from a Parcel, and there are no setters. The Parcel constructor reads the
 * three strings in the same order writeToParcel writes them.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailCustomFieldModel implements Parcelable {

    public static final Creator<DetailCustomFieldModel> CREATOR = new Creator<DetailCustomFieldModel>() {
        @Override
        public DetailCustomFieldModel createFromParcel(Parcel in) {
            return new DetailCustomFieldModel(in);
        }

        @Override
        public DetailCustomFieldModel[] newArray(int size) {
            return new DetailCustomFieldModel[size];
        }
    };
    /**
     * Package-private, so other classes in this package can read or change these fields directly.
     */
    String title;
    String text;
    String stringType;

    /**
     * The order must match writeToParcel: title, text, then stringType. A null string that was
     * written reads back as null.
     */
    protected DetailCustomFieldModel(Parcel in) {
        title = in.readString();
        text = in.readString();
        stringType = in.readString();
    }

    private DetailCustomFieldModel(Builder builder) {
        title = builder.title;
        text = builder.text;
        stringType = builder.stringType;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getStringType() {
        return stringType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(stringType);
    }

    /**
     * Any field left unset stays null in the built model.
     */
    public static class Builder {
        String title;
        String text;
        String stringType;

        public DetailCustomFieldModel build() {
            return new DetailCustomFieldModel(this);
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder stringType(String stringType) {
            this.stringType = stringType;
            return this;
        }
    }
}
