/*
 * Shows appointment invitations in a RecyclerView, with one data-bound row per appointment. The
 * hosting fragment pushes a new list through setInvitations, and every visible row redraws. Each
 * bind builds a fresh row view model and refreshes the accept and decline button themes before
 * applying it.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;

import java.util.ArrayList;
import java.util.List;

class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before any data arrives; setInvitations stores the
     * given reference without copying it.
     */
    private List<Appointment> invitations = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        InvitationsListItemBinding binding = InvitationsListItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Appointment appointment = invitations.get(position);
        holder.bindViewHolder(appointment);
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    /**
     * A null list clears the current one instead of storing null, so get and size never hit a null
     * field; clear() acts on whichever list was stored last.
     */
    public void setInvitations(List<Appointment> invitations) {
        if (invitations != null) {
            this.invitations = invitations;
        } else {
            this.invitations.clear();
        }
        // Gives no per-item change detail, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        InvitationsListItemBinding binding;

        public ViewHolder(InvitationsListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bindViewHolder(Appointment appointment) {

            // A new view model is made on every bind, so nothing carries over when a recycled
            // holder shows a different appointment.
            InvitationsListItemViewModel viewModel = InvitationsListItemViewModel.newInstance(appointment);

            // Theme - Update before binding
            binding.acceptButton.refreshThemeValues();
            binding.declineButton.refreshThemeValues();

            binding.setViewModel(viewModel);
            // Applies the bindings now rather than on the next frame, so the row holds this
            // appointment's data before RecyclerView measures and draws it.
            binding.executePendingBindings();
        }
    }
}
