/*
 * Contacts list that can start with a row showing how many pending contacts exist, followed by the
 * base class's letter sections. A second cursor, set through swapPendingContactsCursor, controls
 * that leading row. getOffSet and getItemViewType report it only when that cursor has rows. Layout
 * resource ids serve as view types, and onCreateViewHolder maps them to header, pending-count or
 * contact holders. Clicks go to the IMyContactsAction listener, if one is set, to open the pending
 * list or a contact's detail by oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.view.IShouldShowEmptyView;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

public class MyContactsListRecyclerAdapter extends BaseContactsListRecyclerAdapter
        implements IShouldShowEmptyView {

    private IMyContactsAction myContactsActionListener;
    private Cursor pendingContactsCursor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder = null;
        // Any type other than the header or pending-count layout is inflated as a contact row,
        // using the type itself as the layout id.
        if (viewType != R.layout.list_header_nue) {
            if (viewType == R.layout.list_item_pending_contacts_layout) {
                viewHolder = new PendingCountHeaderViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
            } else {
                viewHolder = new ContactItemViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
            }
        }
        else {
            // inflate the appropriate section header
            viewHolder = new SectionHeaderViewHolder(
                    LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
        }

        return viewHolder;
    }

    @Override
    public void onBindOffsetViewHolder(RecyclerView.ViewHolder viewHolder) {
        // Shows the row count of the pending cursor as text. This relies on that cursor being set
        // and on the holder being a PendingCountHeaderViewHolder.
        int pendingContactsCount = pendingContactsCursor.getCount();
        ((PendingCountHeaderViewHolder) viewHolder).pendingCount.setText(Integer.toString(pendingContactsCount));
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int i) {
        SectionedRecyclerViewAdapter.Section<ContactListItem> section = getSectionByIndex(i);
        ((SectionHeaderViewHolder)holder).bind(section);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relativePosition) {
        SectionedRecyclerViewAdapter.Section<ContactListItem> sli = getSectionByIndex(section);
        // relativePosition indexes the section's own list, counting from 0 after its header.
        ContactListItem cli = sli.getList().get(relativePosition);
        ((ContactItemViewHolder)holder).bindView(cli);
    }

    @Override
    public int getOffSet() {
        // Reports one leading extra row only when the pending cursor exists and has at least one
        // row.
        return hasPendingContacts() ? 1 : 0;
    }

    @Override
    public boolean shouldShowEmpty() {
        return super.getItemCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        int layout;
        // Position 0 is the pending-count row only when pending contacts exist. Otherwise isHeader
        // decides between a letter header and a contact row.
        if (hasPendingContacts() && position == 0) {
            layout = R.layout.list_item_pending_contacts_layout;
        } else if (isHeader(position)) {
            layout = R.layout.list_header_nue;
        } else {
            layout = R.layout.list_item_my_contacts_contact;
        }
        return layout;
    }

    public void setMyContactsActionListener(IMyContactsAction myContactsActionListener) {
        this.myContactsActionListener = myContactsActionListener;
    }

    public void swapPendingContactsCursor(Cursor cursor) {
        // Only the reference is replaced. The notify then lets the pending-count row appear or
        // disappear as the new cursor's count requires.
        pendingContactsCursor = cursor;
        notifyDataSetChanged();
    }

    private boolean hasPendingContacts() {
        return pendingContactsCursor != null && pendingContactsCursor.getCount() > 0;
    }

    public class PendingCountHeaderViewHolder extends ViewHolder implements View.OnClickListener {

        TextView pendingCount;

        private PendingCountHeaderViewHolder(View view) {
            super(view);
            pendingCount = (TextView) view.findViewById(R.id.cc_pending_contact_count);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, the click does nothing.
            if (myContactsActionListener != null) {
                myContactsActionListener.openPendingContactsList(view.getContext());
            }
        }
    }

    public class ContactItemViewHolder extends ItemViewHolder implements View.OnClickListener {
        TextView contactRequested;
        String oid;

        private ContactItemViewHolder(View view) {
            super(view);
            contactRequested = (TextView) view.findViewById(R.id.cc_my_contact_contact_requested);
            view.setOnClickListener(this);
        }

        @Override
        void bindView(ContactListItem cli) {
            super.bindView(cli);
            // Contact.Status.valueOf throws for a null or unknown string, so each row's status
            // must name a Status constant. Only requested shows the marker, and any other status
            // hides it for the reused view.
            if (Contact.Status.requested == Contact.Status.valueOf(cli.status)) {
                contactRequested.setVisibility(View.VISIBLE);
            } else {
                contactRequested.setVisibility(View.GONE);
            }
            // The holder keeps the oid so a click opens the contact it last showed.
            oid = cli.oid;
        }

        @Override
        public void onClick(View view) {
            if(myContactsActionListener != null) {
                myContactsActionListener.openContactDetail(view.getContext(), oid);
            }
        }
    }
}
