/*
 * Parcelable list item that holds the pending-contact count as a string. Its whole state is that
 * one string, which is written to the parcel and read back.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingContactsHeader implements Parcelable, IContactItem {

    private String pendingCount;

    public PendingContactsHeader(String pendingContactCount) {
        this.pendingCount = pendingContactCount;
    }

    public PendingContactsHeader(Parcel in) {
        // Must read exactly the one string writeToParcel writes. Null is carried through as null.
        this.pendingCount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(pendingCount);
    }

    public static final Parcelable.Creator<PendingContactsHeader> CREATOR = new Parcelable.Creator<PendingContactsHeader>() {
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in);
        }

        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
