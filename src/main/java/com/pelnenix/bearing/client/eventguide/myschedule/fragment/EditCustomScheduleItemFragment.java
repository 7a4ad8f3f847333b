package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of a custom schedule item (title, location, times, description, invitees and reminder),
 * for a new item or the one named by the "oid" argument. The invitees already on an existing item
 * stay fixed; the ones picked in AttendeePickerActivity (request 2017) are added on save.
 */
public class EditCustomScheduleItemFragment extends Fragment {

    private static final int PICK_ATTENDEES_REQUEST = 2017;

    private EditCustomScheduleItemViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        // Without a suggested start the form starts now (the view model reads a negative value so).
        if (!arguments.containsKey("startDateTime")) {
            arguments.putLong("startDateTime", -1);
        }

        ScheduleItem item = savedInstanceState == null ? null : (ScheduleItem) savedInstanceState.getParcelable("schedule_item");
        String oid = arguments.getString("oid");
        if (item == null && !TextUtils.isEmpty(oid)) {
            item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }
        boolean isNew = item == null;
        if (isNew) {
            item = new ScheduleItem();
        }

        viewModel = new EditCustomScheduleItemViewModel(this, arguments, ActiveEventHelper.getActiveEvent(this), item);

        if (savedInstanceState != null) {
            Parcelable[] fixed = savedInstanceState.getParcelableArray("immutableAttendees");
            if (fixed != null) {
                viewModel.setImmutableAttendees(SyncObject.restoreObjectFromParcelableArray(fixed, Attendee.class).toArray(new Attendee[0]));
            }
            viewModel.setSelectedAttendees(savedInstanceState.<Attendee>getParcelableArrayList("selectedAttendees"));
        } else {
            if (!isNew) {
                viewModel.setImmutableAttendees(invitedAttendees(item));
            }
            Attendee prepopulated = arguments.getParcelable("prepopulate_invitee");
            if (prepopulated != null) {
                ArrayList<Attendee> selected = new ArrayList<>();
                selected.add(prepopulated);
                viewModel.setSelectedAttendees(selected);
            }
        }
    }

    /**
     * The attendees already invited to the item, the organizer left out.
     */
    private static Attendee[] invitedAttendees(ScheduleItem item) {
        List<Attendee> attendees = new ArrayList<>();
        List<ScheduleItemInvitee> invitees = SyncObject.findByCriteria(ScheduleItemInvitee.class,
                ScheduleItemInvitee.SCHEDULE_ITEM_OID + " = ?", new String[] {item.getOid()});
        for (ScheduleItemInvitee invitee : invitees) {
            Attendee attendee = invitee.isOrganizer() ? null : Attendee.fetchAttendee(invitee.getIdent());
            if (attendee != null) {
                attendees.add(attendee);
            }
        }
        return attendees.toArray(new Attendee[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogEditCustomScheduleEventBinding binding = DialogEditCustomScheduleEventBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getArguments() == null ? null : getArguments().getString("title");
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ATTENDEES_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            viewModel.setSelectedAttendees(data.<Attendee>getParcelableArrayListExtra(AttendeePickerViewModel.SELECTED_ATTENDEES));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveData(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewModel.onDetach();
    }
}
