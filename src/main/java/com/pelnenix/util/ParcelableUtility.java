/*
 * Both directions borrow a Parcel with obtain and return it with recycle in a finally block, so
 * the parcel goes back even when writing or reading throws.
 */
package com.pelnenix.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes and back, for example to carry it in an Intent that the system
 * holds on to (an alarm's PendingIntent), where a custom Parcelable class could not be read.
 * The bytes only suit this build of the app; they are not for storage.
 */
public final class ParcelableUtility {

    private ParcelableUtility() {
    }

    public static byte[] toByteArray(Parcelable parcelable) {
        // A null object gives null, and toParcelable in turn reads null back as null.
        if (parcelable == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * @return the object read by the creator, or null when bytes is null or empty
     */
    public static <T> T toParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is rewound to 0 before
            // the creator reads from the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
