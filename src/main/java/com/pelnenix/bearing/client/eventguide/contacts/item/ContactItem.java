/*
 * Wraps a Contact so it can travel through an Android Parcel and serve as a contact list item. Its
 * text, hash and equality all come from the wrapped contact. Parceling writes only the contact, as
 * a nested Parcelable, and CREATOR rebuilds an item from that through the Parcel constructor.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

public class ContactItem implements Parcelable, IContactItem {

    private Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    public ContactItem(Parcel in) {
        // Reads back the one value writeToParcel writes, using this class's loader to find the
        // Contact class. Both sides must keep the same single field, in the same order.
        this.contact = in.readParcelable(getClass().getClassLoader());
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public String toString() {
        // Delegates to the contact, so the contact must be non-null here and in hashCode, or the
        // call throws NullPointerException.
        return contact.toString();
    }

    @Override
    public int hashCode() {
        return contact.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            if (object == this) {
                result = true;
            } else if (object instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) object;
                // Two items are equal exactly when their contacts' hash codes match and the
                // contacts themselves are equal.
                result = hashCode() == contactItem.hashCode() && contact.equals(contactItem.getContact());
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(contact, i);
    }

    /**
     * Required by Parcelable. It rebuilds items through the Parcel constructor and sizes arrays
     * for bulk reads.
     */
    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };

}
