/*
 * Pending contacts list that reuses the base class's letter sections and has no leading extra row.
 * Letter headers use the plain header holder. Every other type is inflated through data binding
 * into a holder that owns one PendingContactItemViewModel. Binding a row fills the shared views
 * and then gives the view model the contact's oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

public class PendingContactsRecyclerAdapter extends BaseContactsListRecyclerAdapter {

    @Override
    public int getItemViewType(int position) {
        // A position is either a letter header or a pending-contact row.
        return isHeader(position) ?
                R.layout.list_header_nue :
                R.layout.list_item_my_contact_pending_contact;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case R.layout.list_header_nue:
                viewHolder = new SectionHeaderViewHolder(
                        layoutInflater.inflate(viewType, parent, false));
                break;
            // Any type other than the header inflates the pending-contact layout.
            default:
                ListItemMyContactPendingContactBinding binding =
                        DataBindingUtil.inflate(layoutInflater, R.layout.list_item_my_contact_pending_contact, parent, false);
                viewHolder = new PendingContactItemViewHolder(binding);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int i) {
        SectionedRecyclerViewAdapter.Section<ContactListItem> section = getSectionByIndex(i);
        ((SectionHeaderViewHolder) holder).bind(section);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relativePosition) {
        // Only pending-contact holders are bound here. Any other holder is left as it is.
        if (holder instanceof PendingContactItemViewHolder) {
            SectionedRecyclerViewAdapter.Section<ContactListItem> sli = getSectionByIndex(section);
            ContactListItem cli = sli.getList().get(relativePosition);
            ((PendingContactItemViewHolder) holder).bindView(cli);
        }
    }

    class PendingContactItemViewHolder extends ItemViewHolder {

        ListItemMyContactPendingContactBinding binding;

        PendingContactItemViewModel viewModel;

        private PendingContactItemViewHolder(ListItemMyContactPendingContactBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Each holder creates its view model once and attaches it to the binding. bindView
            // only updates that model, so a recycled holder keeps the same one.
            viewModel = new PendingContactItemViewModel();
            binding.setItemViewModel(viewModel);
        }

        @Override
        void bindView(ContactListItem sli) {
            super.bindView(sli);
            // Runs after the base binding and passes the oid to the view model, which the layout
            // reads through the binding.
            viewModel.setContactOid(sli.oid);
        }
    }
}
