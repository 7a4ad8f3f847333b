/*
 * Shows the signed-in user's own schedule as a day-by-day list and adds export and
 * appointment-creation behaviour on top of the shared multi-day list. A local broadcast opens the
 * item form with request code 1234. onActivityResult takes the result from that form and stores
 * the returned item. The next load then uses that item twice: setupSelectedSpinnerPosition picks
 * its day, and handleAutoScrolledPosition scrolls to it and clears it. The export menu item's
 * visibility is checked again each time the menu is prepared and each time a load finishes.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleListViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyScheduleListFragment extends MultiDaysScheduleListFragment {

    /**
     * Schedule item returned by the edit screen; the list scrolls to it on the next load.
     */
    private ScheduleItem addedScheduleItem;

    /**
     * Created once and reused. It is registered in onStart and unregistered in onStop, so
     * broadcasts are only received while the fragment is started.
     */
    private BroadcastReceiver receiver;
    /**
     * Kept from onPrepareOptionsMenu so that showExportButton can reach the export item after
     * later loads; it stays null until the menu is first prepared.
     */
    Menu menu;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.myschedule_fragment_tabs, menu);


    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        showExportButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.action_export:
                exportSchedule();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver()
    {
        if (receiver == null)
        {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showCreateAppointmentDialog();
                }
            };
        }
        // Each "com.pelnenix.appointment.create" broadcast opens the item form through
        // showCreateAppointmentDialog.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.appointment.create"));
    }

    private void unregisterBroadcastReceiver()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for request code 1234 are handled, which is the code
        // showCreateAppointmentDialog uses; other results and cancelled forms leave
        // addedScheduleItem unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1234) {

                // If we have already handled a schedule item change, reset the flag
                if (MyScheduleUpdateStatus.getInstance().isUpdated()) {
                    MyScheduleUpdateStatus.getInstance().setUpdated(false);
                }

                if (null != data) {
                    // Only if we have handled a schedule item add... do we need to keep track of the added item
                    addedScheduleItem = (ScheduleItem) data.getParcelableExtra("addedScheduleItem");
                } else {
                    // When no data comes back, a short pending-creation notice is shown, and only
                    // for a selected event whose appointment mode is "external".
                    Event event = Event.getSelectedEvent();
                    if ((event != null) && ("external".equals(event.getAppointmentMode()))) {
                        Toast toast = Toast.makeText(getContext(), com.pelnenix.bearing.R.string.appointment_create_pending, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    protected int getListEmptyViewMode() {
        // Returns 3 when the active event has session scheduling enabled, and 4 otherwise,
        // including when there is no active event.
        int listEmptyViewMode = 4;

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if (activeEvent != null && activeEvent.isSessionSchedulingEnabled()) {
            listEmptyViewMode = 3;
        }

        return listEmptyViewMode;
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event event) {
        // Observes the same my-schedule list URI that getObservedUri builds, while the day entries
        // themselves are read from the my-schedule dates URI below.
        return EventContentProvider.buildListUri(event, "my-schedule").build();
    }

    @Override
    protected Uri getSpinnerContentUri(Event event) {
        Uri listUri = EventContentProvider.buildMyScheduleDatesUri(event);
        return listUri;
    }

    @Override
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return MyScheduleListViewModel.class;
    }

    @Override
    protected Uri getObservedUri() {
        Event event = Event.getSelectedEvent();
        return EventContentProvider.buildListUri(event, "my-schedule").build();
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(com.pelnenix.bearing.R.string.analytics_my_schedule_page_view_title);
    }

    @Override
    protected void triggerPageViewedGameAchievement() {
        // do nothing
    }

    private void showExportButton(){
        if (menu != null) {
            // The event flag is read in doInBackground and applied in onPostExecute. The menu read
            // there is the one held when the task finishes.
            new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... voids) {
                    Event event = Event.getSelectedEvent();
                    if(event != null && event.isAllowScheduleExport()) {
                        return true;
                    }else{
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean show) {
                    MenuItem menuItem = menu.findItem(R.id.action_export);
                    // Nothing happens if the inflated menu has no export item.
                    if (menuItem == null) {
                        return;
                    }
                    if(show){
                        menuItem.setVisible(true);
                    } else{
                        menuItem.setVisible(false);
                    }
                }

            }.execute();
        }

    }

    private void exportSchedule() {
        ExportCalendarDialogFragment df = new ExportCalendarDialogFragment();
        // Adds the dialog with no container, under the tag "export_calendar_dialog".
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(df, "export_calendar_dialog")
                .commit();
    }

    protected void handleCreateAppointmentAction() {
        Event event = Event.getSelectedEvent();
        if (event != null) {
            AppointmentRequirements.handleAppointmentCreationRequest(event.getAppointmentMode());
        }
    }

    @Override
    protected void setupSelectedSpinnerPosition(Event event) {
        // The item's start is placed in the event's time zone, so the closest day is judged by the
        // event's calendar. A result of -1 selects the first day. The item is not cleared here, so
        // handleAutoScrolledPosition can still find it.
        if (addedScheduleItem != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
            calendar.setTime(addedScheduleItem.getStartDatetime());
            int position = dateSpinnerAdapter.getClosestPositionToDate(event, calendar);
            daySpinner.setSelection(position != -1 ? position  : 0);

        } else {
            super.setupSelectedSpinnerPosition(event);
        }
    }

    @Override
    protected void handleAutoScrolledPosition(boolean pageLoaded) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        if ((event != null) && (getRecyclerView() != null)) {
            // Scrolls to the row matching both the item's oid and its start, or to row 0 if none
            // matches, then clears the item so later loads use the default scrolling. If the event
            // or the list view is missing, the item stays pending.
            if (addedScheduleItem != null) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
                calendar.setTime(addedScheduleItem.getStartDatetime());
                int position = adapter.getPositionByOidAndStartDate(addedScheduleItem.getOid(), calendar);
                getRecyclerView().scrollToPosition(position != -1 ? position : 0);
                addedScheduleItem = null;

            } else {
                super.handleAutoScrolledPosition(pageLoaded);
            }
        }
    }

    @Override
    protected void postOnLoadFinished() {
        // Export permission can change with the loaded event, so visibility is checked again after
        // every load.
        showExportButton();
    }

    /*
        This method displays the Appointment Creation Activity with form fields empty except for the Start Time.
     */
    protected void showCreateAppointmentDialog() {
        Event activeEvent = Event.getSelectedEvent();

        if (activeEvent != null) {

            // The start time comes from DateUtility for the current moment in the event's time
            // zone; if that returns null, the current moment is used.
            Date now = new Date();

            Date customActivityStartTime = DateUtility.getCustomActivityStartDateTime(now, TimeZone.getTimeZone(activeEvent.getTimeZone()));
            if (customActivityStartTime == null)
                customActivityStartTime = new Date();

            Intent intent = EditScheduleItemIntentBuilder.newInstance(activeEvent)
                    .startDate(customActivityStartTime)
                    .title(getString(com.pelnenix.bearing.R.string.schedule_item_form_title))
                    .build(getActivity());

            if (intent != null) {
                // Request code 1234 ties the form's result to onActivityResult.
                startActivityForResult(intent, 1234);
            }
        }
    }
}
