/*
 * Parcelable view model for one travel-data row. It holds an item type, a title string resource
 * id, text content and a Calendar. Builder collects these values and leaves any unset int at 0 and
 * any unset reference at null, and build copies them into a new instance.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class TravelDataViewItem implements Parcelable {
    private int itemType;
    private int titleStringRes;
    private String content;
    private Calendar calendar;

    /**
     * Public, unlike the header item's constructor, so a Builder can also be passed in directly.
     * The builder's values are copied, so later setter calls do not change the item, though the
     * Calendar object itself is shared.
     */
    public TravelDataViewItem(Builder builder) {
        this.itemType = builder.itemType;
        this.titleStringRes = builder.titleStringRes;
        this.content = builder.content;
        this.calendar = builder.calendar;
    }

    public int getItemType() {
        return itemType;
    }

    public int getTitleStringRes() {
        return titleStringRes;
    }

    public String getContent() {
        return content;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is itemType, titleStringRes, content, calendar. The Parcel constructor
        // reads in that same order, so any new field must go in the same position in both.
        dest.writeInt(this.itemType);
        dest.writeInt(this.titleStringRes);
        // A null content is written as null and read back as null.
        dest.writeString(this.content);
        // The Calendar goes through Java serialization and comes back as a new object.
        dest.writeSerializable(this.calendar);
    }

    protected TravelDataViewItem(Parcel source) {
        this.itemType = source.readInt();
        this.titleStringRes = source.readInt();
        this.content = source.readString();
        this.calendar = (Calendar) source.readSerializable();
    }

    /**
     * Creator required by Parcelable to rebuild rows, and arrays of them, from a Parcel.
     */
    public static final Creator<TravelDataViewItem> CREATOR = new Creator<TravelDataViewItem>() {
        @Override
        public TravelDataViewItem createFromParcel(Parcel in) {
            return new TravelDataViewItem(in);
        }

        @Override
        public TravelDataViewItem[] newArray(int size) {
            return new TravelDataViewItem[size];
        }
    };

    public static class Builder {
        private int itemType;
        private int titleStringRes;
        private String content;
        private Calendar calendar;

        public Builder itemType(int itemType) {
            this.itemType = itemType;
            return this;
        }

        public Builder titleStringRes(int titleStringRes) {
            this.titleStringRes = titleStringRes;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder calendar(Calendar calendar) {
            this.calendar = calendar;
            return this;
        }

        public TravelDataViewItem build() {
            return new TravelDataViewItem(this);
        }
    }
}
