/*
 * Tracks the contact items chosen for export and notifies the callback on every toggle.
 * confirmListSelection signals confirmation to the same callback. CREATOR restores a handler and
 * its saved selection from a Parcel.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem>
{
    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR = new Parcelable.Creator<ContactExportListItemSelectionHandler>()
    {
        public ContactExportListItemSelectionHandler createFromParcel(Parcel in)
        {
            return new ContactExportListItemSelectionHandler(in);
        }

        public ContactExportListItemSelectionHandler[] newArray(int size)
        {
            return new ContactExportListItemSelectionHandler[size];
        }
    };

    public ContactExportListItemSelectionHandler() { super(); }

    public ContactExportListItemSelectionHandler(Parcel in) { super(in); }

    public boolean toggleSelection(IContactItem item)
    {
        boolean result = super.toggleSelection(item);

        // Notification is skipped when no live callback is set. The selection change itself
        // happens either way.
        if(getCallback() != null) {
            getCallback().onToggleSelection();
        }

        return result;
    }

    public void confirmListSelection()
    {
        // Confirmation is signalled only when at least one item is selected. With an empty
        // selection or no live callback, the call does nothing.
        if(!isEmpty()) {
            if(getCallback() != null)
                getCallback().onConfirmAction();
        }
    }

}
