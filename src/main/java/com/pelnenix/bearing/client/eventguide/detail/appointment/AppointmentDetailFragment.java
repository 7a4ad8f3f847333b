/*
 * Builds the appointment page from an AppointmentViewModel created with the oid argument. onCreate
 * makes the view model, restores its state and registers a property callback that is given this
 * fragment. onViewCreated shows any data the view model already holds and then asks for a load.
 * showAppointment rebuilds the whole adapter on each call, and the options menu is derived from
 * whatever data the view model holds at that moment.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail page of an appointment ({@code nx://detail?tableName=schedule_items&oid=…}): its name,
 * time and place with the user's accept and decline, then who requested it and who is invited. The
 * organizer of an editable appointment can delete it from the menu.
 */
public class AppointmentDetailFragment extends Fragment {

    /**
     * Created once per fragment instance in onCreate, so it survives view recreation; across
     * fragment recreation its state travels through the saved bundle.
     */
    AppointmentViewModel viewModel;
    /**
     * Null until onViewCreated; showAppointment checks it, so data that arrives before the view
     * exists is dropped and then shown from onViewCreated.
     */
    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle gives a null oid rather than a crash.
        String oid = getArguments() == null ? null : getArguments().getString("oid");
        viewModel = new AppointmentViewModel(oid, new AppointmentDataModel());
        viewModel.restoreState(savedInstanceState);
        viewModel.appointment.addOnPropertyChangedCallback(new AppointmentDetailFragmentPropertyChangedCallback(this));
        // The menu depends on the loaded appointment, so showAppointment invalidates it once data
        // arrives.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Data kept from before the view was recreated is shown at once instead of waiting for the
        // load.
        if (viewModel.getData() != null) {
            showAppointment(viewModel.getData());
        }
        // Loads again on every view creation, even right after showing kept data above.
        viewModel.loadData(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveInstanceState(outState);
    }

    /**
     * Lays the page out for the appointment; a schedule item that is not on the device closes it.
     */
    void showAppointment(Appointment appointment) {
        // With no activity or no list there is nothing to lay out, so the call is ignored.
        if (getActivity() == null || recyclerView == null) {
            return;
        }
        // A null appointment closes the whole activity, not just this fragment.
        if (appointment == null) {
            getActivity().finish();
            return;
        }
        getActivity().setTitle(appointment.getName());
        ((ProgressBar) getView().findViewById(R.id.view_detail_main_progressbar)).setVisibility(View.GONE);

        // A new adapter and binder list on every call, so repeated calls replace the page instead
        // of adding to it.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        List<RecyclerViewDataBinder> binders = new ArrayList<>();
        binders.add(new MainSectionDataBinder(adapter, appointment));
        // A group gets its header and list only when it is not empty, so an appointment without
        // requesters goes straight from the main section to the invited list.
        if (!appointment.getRequesters().isEmpty()) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.appointment_detail_requesters_header)));
            binders.add(new AppointmentAttendeesDataBinder(adapter, appointment.getRequesters()));
        }
        if (!appointment.getAttendees().isEmpty()) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.appointment_detail_attendees_header)));
            binders.add(new AppointmentAttendeesDataBinder(adapter, appointment.getAttendees()));
        }
        adapter.addAllBinder(binders);
        recyclerView.setAdapter(adapter);
        // Re-runs onCreateOptionsMenu now that data exists, so the delete item can appear.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Appointment appointment = viewModel.getData();
        // Delete is offered only once data is loaded and editable; before the load the menu has no
        // delete item.
        if (appointment != null && appointment.isEditable()) {
            menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, com.pelnenix.bearing.R.string.universal_delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The view model gets the activity to carry out the delete and whatever follows it.
            viewModel.deleteAppointment(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page's first row: the appointment's main section.
     */
    static class MainSectionDataBinder extends RecyclerViewDataBinder<MainSectionDataBinder.ViewHolder> {
        private final Appointment appointment;

        MainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, Appointment appointment) {
            super(dataBindAdapter);
            this.appointment = appointment;
        }

        @Override
        public ViewHolder newViewHolder(ViewGroup parent) {
            return new ViewHolder(ViewAppointmentDetailMainSectionBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void bindViewHolder(ViewHolder holder, int position) {
            holder.binding.acceptButton.refreshThemeValues();
            holder.binding.declineButton.refreshThemeValues();
            // A new view model is built from the same appointment on every bind.
            holder.binding.setViewModel(AppointmentDetailMainSectionViewModel.newInstance(appointment));
            // Applies the bindings now rather than on the next frame, so a recycled row never
            // shows its old values for a frame.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ViewAppointmentDetailMainSectionBinding binding;

            ViewHolder(ViewAppointmentDetailMainSectionBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
