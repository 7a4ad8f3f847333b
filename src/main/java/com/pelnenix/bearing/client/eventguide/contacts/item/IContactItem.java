package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * A row of the contacts list: a contact, or the header that counts the pending ones.
 */
public interface IContactItem extends Parcelable {
}
