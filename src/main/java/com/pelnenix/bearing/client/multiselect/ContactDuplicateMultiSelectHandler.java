/*
 * Tracks the contacts picked in duplicate selection and notifies the registered callback after
 * every toggle. CREATOR rebuilds a handler from a Parcel through the Parcel constructor, which
 * restores the saved selection.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

public class ContactDuplicateMultiSelectHandler extends AListItemMultiSelectHandler<Contact>
{
    public static final Parcelable.Creator<ContactDuplicateMultiSelectHandler> CREATOR = new Parcelable.Creator<ContactDuplicateMultiSelectHandler>()
    {
        public ContactDuplicateMultiSelectHandler createFromParcel(Parcel in)
        {
            return new ContactDuplicateMultiSelectHandler(in);
        }

        public ContactDuplicateMultiSelectHandler[] newArray(int size)
        {
            return new ContactDuplicateMultiSelectHandler[size];
        }
    };

    public ContactDuplicateMultiSelectHandler() { super(); }

    public ContactDuplicateMultiSelectHandler(Parcel in) { super(in); }

    public boolean toggleSelection(Contact item)
    {
        boolean result = super.toggleSelection(item);

        // The callback is optional and weakly held, so it is checked on each toggle. The toggle's
        // result is returned whether or not a listener was notified.
        if(getCallback() != null) {
            getCallback().onToggleSelection();
        }

        return result;
    }

}
