/*
 * Feeds a list of appointment attendees into a shared data-binding RecyclerView adapter. Each row
 * inflates a binding, gets a fresh AppointmentAttendeeViewModel for its attendee, and is told
 * whether it is the final row. The list is held by reference, so its size and contents at bind
 * time decide what shows.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding;

import java.util.List;

/**
 * Used for binding appointment attendee data to rows of a {@link android.support.v7.widget.RecyclerView}.
 */
public class AppointmentAttendeesDataBinder extends RecyclerViewDataBinder<AppointmentAttendeesDataBinder.ViewHolder> {

    private List<AppointmentAttendee> attendees;

    public AppointmentAttendeesDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<AppointmentAttendee> attendees) {
        super(dataBindAdapter);
        this.attendees = attendees;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        AppointmentDetailRowAttendeesBinding binding = AppointmentDetailRowAttendeesBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // With 3 attendees, position 2 gives 2 + 1 >= 3, so only the final row is flagged as last.
        holder.bindViewHolder(attendees.get(position), position + 1 >= getItemCount());

    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        AppointmentDetailRowAttendeesBinding binding;

        public ViewHolder(AppointmentDetailRowAttendeesBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bindViewHolder(AppointmentAttendee attendee, boolean isLastListItem) {
            AppointmentAttendeeViewModel viewModel = AppointmentAttendeeViewModel.newInstance(attendee);
            binding.setViewModel(viewModel);
            binding.setIsLastListItem(isLastListItem);
            // Runs the bindings now rather than on the next frame, so a recycled row shows its new
            // attendee before it is drawn.
            binding.executePendingBindings();
        }
    }
}
