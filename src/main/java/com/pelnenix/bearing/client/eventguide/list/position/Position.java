/*
 * An immutable pair of ints that can be passed in a Parcel. writeToParcel writes value then type,
 * and the Parcel constructor reads them back in that same order.
 */
package com.pelnenix.bearing.client.eventguide.list.position;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a list as PositionTracker keeps it: a value (a cursor position, a section header
 * index or a placeholder code) and the row's type code (0 data, 1 header, 2 object,
 * 3 placeholder).
 */
public class Position implements Parcelable {

    private final int value;
    private final int type;

    public Position(int value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The reads must follow the order of writeToParcel, or value and type would swap.
     */
    protected Position(Parcel in) {
        value = in.readInt();
        type = in.readInt();
    }

    public int get() {
        return value;
    }

    /**
     * The value as an object, for rows of the object type.
     */
    public Object value() {
        // Boxes the int for callers that take an Object. The value itself is still the int.
        return Integer.valueOf(value);
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeInt(type);
    }

    /**
     * Android needs this static CREATOR to rebuild Positions and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
