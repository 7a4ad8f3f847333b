package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.database.Cursor;

import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;

/**
 * Responsible for displaying all pending contacts.  This class interfaces through the
 * associated adapter for the view to display data.
 *
 */
public class PendingContactsViewModel extends BaseContactsViewModel {
    private PendingContactsRecyclerAdapter adapter;

    public PendingContactsViewModel(PendingContactsRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Swaps out the current cursor in the adapter to the specified cursor.
     * @param contactsCurosr The cursor to swap into the adapter.
     */
    public void swapCursor(Cursor contactsCurosr) {
        adapter.swapCursor(contactsCurosr);
    }

    /**
     * Restricts the list to pending contacts; search terms are added after this with AND.
     */
    @Override
    public String getBaseSelection() {
        return ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE;
    }
}
