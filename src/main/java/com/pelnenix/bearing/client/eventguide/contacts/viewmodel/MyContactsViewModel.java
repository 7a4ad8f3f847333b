package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.PendingContactsListFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * View model for displaying data on the My Contacts Fragment through the MyContactsListRecyclerAdapter.
 *
 */
public class MyContactsViewModel extends BaseContactsViewModel {
    private MyContactsListRecyclerAdapter adapter;
    private IMyContactsAction myContactsActionListener;

    /**
     * The adapter is given the action listener at once, so it can route taps before any data
     * arrives.
     */
    public MyContactsViewModel(MyContactsListRecyclerAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setMyContactsActionListener(getMyContactsActionListener());
    }

    /**
     * Passes through the cursor for loading into the underlying adapter.
     * @param data The cursor to swap out.
     */
    public void swapCursor(Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * Passes along the pending contacts data.
     * @param data The pending contacts data cursor loaded.
     */
    public void onPendingContactsLoadFinished(Cursor data) {
        adapter.swapPendingContactsCursor(data);
    }

    /**
     * Resets the pending contacts.
     */
    public void onPendingContactsLoaderReset() {
        adapter.swapPendingContactsCursor(null);
    }

    @Override
    public String getBaseSelection() {
        String selection;

        // Signed-out users have only locally scanned contacts, so the base filter switches to
        // them.
        if (AuthenticationHelper.isAuthenticated()) {
            selection = ContactsModel.ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE;
        } else {
            selection = ContactsModel.SCANNED_CONTACTS_WHERE_CLAUSE;
        }

        return selection;
    }

    /**
     * Determines if there are accepted contacts being viewed.
     * @return True when there are accepted, false otherwise.
     */
    public boolean hasAcceptedContacts() {
        // Reads the adapter's empty state, so it is only as current as the last cursor swapped in.
        return !adapter.shouldShowEmpty();
    }

    /**
     * Determines whether or not the empty list should be shown.
     * @return True when the empty state should be displayed, false otherwise.
     */
    public boolean shouldShowEmpty() {
        return adapter.shouldShowEmpty();
    }

    private IMyContactsAction getMyContactsActionListener() {
        // Created lazily and reused, so the adapter always receives the same listener instance.
        if (this.myContactsActionListener == null) {
            this.myContactsActionListener = new MyContactsActionListener();
        }

        return this.myContactsActionListener;
    }

    private class MyContactsActionListener implements IMyContactsAction {
        @Override
        public void openPendingContactsList(Context context) {
            // Only a FragmentActivity has the support fragment manager needed here; any other
            // context is ignored.
            if (context instanceof FragmentActivity) {
                FragmentActivity act = (FragmentActivity)context;
                Fragment pendingContactsView = new PendingContactsListFragment();

                FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, pendingContactsView);
                // Added to the back stack so Back returns to the contacts list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        @Override
        public void openContactDetail(Context context, String contactOid) {
            // With an empty oid no intent is built or started.
            if (!TextUtils.isEmpty(contactOid)) {
                ContactSharingHandler handler = new ContactSharingHandler();
                String moduleUrl = handler.getNxUrlForContact(contactOid);

                IntentBuilder intentBuilder = new IntentBuilder();
                Intent newPathIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, moduleUrl);
                context.startActivity(newPathIntent);
            }
        }
    }
}
