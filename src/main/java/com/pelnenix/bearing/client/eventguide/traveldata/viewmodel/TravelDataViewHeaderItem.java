/*
 * Parcelable view model for a header row, holding an icon drawable resource id and a date.
 * Instances come only through Builder, since the constructor that takes it is private. Any field
 * left unset stays 0 or null.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class TravelDataViewHeaderItem implements Parcelable {
    private int icon;
    private Calendar date;

    private TravelDataViewHeaderItem(Builder builder) {
        this.icon = builder.icon;
        this.date = builder.date;
    }

    public int getIcon() {
        return icon;
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order icon, then date. The Parcel constructor must read them
        // in the same order, or the values are misread.
        dest.writeInt(this.icon);
        dest.writeSerializable(this.date);
    }

    protected TravelDataViewHeaderItem(Parcel source) {
        this.icon = source.readInt();
        this.date = (Calendar) source.readSerializable();
    }

    /**
     * Creator required by Parcelable to rebuild headers, and arrays of them, from a Parcel.
     */
    public static final Creator<TravelDataViewHeaderItem> CREATOR = new Creator<TravelDataViewHeaderItem>() {
        @Override
        public TravelDataViewHeaderItem createFromParcel(Parcel in) {
            return new TravelDataViewHeaderItem(in);
        }

        @Override
        public TravelDataViewHeaderItem[] newArray(int size) {
            return new TravelDataViewHeaderItem[size];
        }
    };

    public static class Builder {
        private int icon;
        Calendar date;

        public Builder icon(int drawableRes) {
            this.icon = drawableRes;
            return this;
        }

        public Builder date(Calendar date) {
            this.date = date;
            return this;
        }

        public TravelDataViewHeaderItem build() {
            return new TravelDataViewHeaderItem(this);
        }
    }
}
