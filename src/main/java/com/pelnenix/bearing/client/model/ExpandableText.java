/*
 * Holds a fixed piece of text together with a mutable collapsed flag that starts true, and carries
 * both across a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExpandableText implements Parcelable {

    /**
     * Reads in the same order writeToParcel writes: the string first, then one byte where any
     * non-zero value means collapsed.
     */
    protected ExpandableText(Parcel in) {
        text = in.readString();
        isCollapsed = in.readByte() != 0;
    }

    public static final Creator<ExpandableText> CREATOR = new Creator<ExpandableText>() {
        @Override
        public ExpandableText createFromParcel(Parcel in) {
            return new ExpandableText(in);
        }

        @Override
        public ExpandableText[] newArray(int size) {
            return new ExpandableText[size];
        }
    };

    private final String text;
    private boolean isCollapsed = true;

    public ExpandableText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setIsCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // Writes 1 for collapsed and 0 for expanded; adding a field means changing this and the
        // Parcel constructor in the same order.
        dest.writeByte((byte) (isCollapsed ? 1 : 0));
    }
}
