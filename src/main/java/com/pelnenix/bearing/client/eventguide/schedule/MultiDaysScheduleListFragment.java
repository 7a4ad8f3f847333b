package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is the core Day & Time schedule fragment which utilizes a recycler view in conjunction with
 * the {@link ScheduleDateSpinnerViewModel} and the schedule list adapter to show one schedule per
 * entry of a date spinner for a given {@link Event}.
 */
public abstract class MultiDaysScheduleListFragment extends BaseScheduleListFragment {

    protected ScheduleDateSpinnerViewModel dateSpinnerViewModel;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected Spinner daySpinner;
    /**
     * -1 means nothing has been selected yet, so setupSelectedSpinnerPosition falls back to the
     * date closest to today.
     */
    protected int selectedDaySpinnerPosition = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The stored value may be -1, or may be out of range once new dates load; both cases
            // are checked again in setupSelectedSpinnerPosition.
            selectedDaySpinnerPosition = savedInstanceState.getInt("CURRENT_DATE_SELECTION");
        }

        // Initialize the date spinner view model
        dateSpinnerViewModel = ViewModelHolderFragment
                .getViewModel(getChildFragmentManager(), ScheduleDateSpinnerViewModel.class);
        // Get the current event
        final Event event = Event.getSelectedEvent();
        // Set the event and content uris for the day picker view model
        dateSpinnerViewModel.setEventAndContentAndObservedUri(event, getSpinnerContentUri(event),
                getSpinnerObservedContentChangeUri(event));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Let's set up our listener to reload the list once the user selects a different day
        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       final View view,
                                       final int position,
                                       final long id) {
                // Hold on to this position which represents the currently selected tab
                // so we can restore this state when the activity's orientation changes
                selectedDaySpinnerPosition = position;

                // Determine the selected date based on the spinner's adapter data set position
                final String selectedDate = (position != -1) ? dateSpinnerAdapter
                        .getFormattedItem(position) : "";

                // The current date is read before loadList changes it, so the comparison is
                // against the previous day.
                final boolean changedDays = !selectedDate.equalsIgnoreCase(listViewModel
                        .getSelectedDate());
                // The check for a null adapter skips the scroll before the first list load has
                // attached anything.
                if (changedDays && adapter != null) {
                    // We are changing days so let's scroll back to the top
                    getRecyclerView().scrollToPosition(0);
                }
                // Finally lets reload the list with the selected date without forcing a reload
                loadList(selectedDate, false);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Not implemented
            }
        });

        // Starts with no cursor; the date cursor arrives later in onDateRangeChanged.
        dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the position rather than the date, so a changed date list could map it to a
        // different day.
        outState.putInt("CURRENT_DATE_SELECTION", selectedDaySpinnerPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData(final boolean forceLoad) {
        // Let's start loading the initial date range data; the list is loaded once a date is selected
        if (dateSpinnerViewModel != null) {
            // The list itself is not loaded here; it loads when the spinner selects a date after
            // the range arrives.
            dateSpinnerViewModel.loadDateRangeData(forceLoad);
        }
    }

    /**
     * Loads the schedule list for the given date
     *
     * @param tabName the selected tab title text
     * @param forceLoad force a reload even if we are in the same view
     * @return true if the observable took action on the given tab and filter, false if not and extra handling is neccesary
     */
    protected boolean loadList(final String tabName, final boolean forceLoad) {
        // Always passes no search term.
        return super.loadList(tabName, scheduleFilter, null, forceLoad);
    }

    /**
     * Simply sets the observed data callback the view model should return data back to. The view model
     * holds its callbacks strongly, therefore we need to clear them on stop.
     */
    @Override
    protected void setupViewModelCallbacks() {
        super.setupViewModelCallbacks();

        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setCallback(getOnDateRangeFinishLoadingCallback());
        }
    }

    /**
     * Clears the callbacks since the view models hold them strongly.
     */
    @Override
    protected void clearViewModelCallbacks() {
        super.clearViewModelCallbacks();

        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.clearCallback();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void enableReloadWhenContentChanged(final boolean enableReload) {
        super.enableReloadWhenContentChanged(enableReload);

        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setEnableReloadWhenContentChanged(enableReload);
        }
    }

    /**
     * Gets the callback which is invoked when the date range has been loaded with data.
     */
    private ViewModel.ViewModelCallbacks<Cursor> getOnDateRangeFinishLoadingCallback() {
        return new ViewModel.ViewModelCallbacks<Cursor>() {
            @Override
            public void onLoadFinished(final Cursor oldData, final Cursor data) {
               // The old cursor is ignored; changeCursor closes it.
               onDateRangeChanged(data);
            }
        };
    }

    /**
     * Replaces the spinner data; setting the adapter again leads to a selection, which reloads the
     * list.
     */
    protected void onDateRangeChanged(Cursor cursor) {
        // Make sure we still have access to the activity and the spinner, for the case of
        // quick screen rotations
        if (getActivity() != null && daySpinner != null) {
            final Event event = Event.getSelectedEvent();
            if (event != null) {
                // Set up the dropdown spinner's adapter with the description labels
                // of the day representations
                dateSpinnerAdapter.changeCursor(cursor);

                // Focus is cleared before the adapter is reset, so the spinner does not stay
                // focused while its data is replaced.
                daySpinner.clearFocus();
                daySpinner.setAdapter(dateSpinnerAdapter);
                setupSelectedSpinnerPosition(event);
            }
        }
    }

    /**
     * Selects the spinner position: the previously selected one if still valid, otherwise the
     * position closest to the current date, falling back to the first index.
     */

    protected void setupSelectedSpinnerPosition(final Event event) {
        // Calculates what position this event would be at relative to the adapter's dataset
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
        // For example, a saved position of 3 with only 2 dates falls back to the closest date, and
        // a missing match of -1 becomes 0.
        final int positionCompleted = (selectedDaySpinnerPosition != -1
                && selectedDaySpinnerPosition < dateSpinnerAdapter.getCount())
                ? selectedDaySpinnerPosition // Make sure we honor if the user already selected something
                : dateSpinnerAdapter.getClosestPositionToDate(event, calendar);

        daySpinner.setSelection(positionCompleted == -1 ? 0 : positionCompleted);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getListHeaderDisplayMode() {
        // Determines if we should show the schedule section header (e.g. "Wednesday April 30")
        final String date = listViewModel.getSelectedDate();
        // The "before event" and "after event" entries cover several days, so the per-day header
        // is hidden for them. Assumes the selected date is non-null.
        final boolean isAllSchedule =
                date.equals(getString(com.pelnenix.bearing.R.string.schedule_schedule_before_event))
                || date.equals(getString(com.pelnenix.bearing.R.string.schedule_schedule_after_event));
        return (isAllSchedule) ? 0
                : 1;
    }

    /**
     * Gets the content uri for the spinner's date data
     *
     * @param event The event
     * @return the spinner content uri
     */
    protected abstract Uri getSpinnerContentUri(Event event);

    /**
     * Gets the content uri for the spinner to observe
     *
     * @param event The event
     * @return the observed content change uri
     */
    protected abstract Uri getSpinnerObservedContentChangeUri(Event event);

    /**
     * How the filter of the last list load compares with the filter the list was opened with.
     */
    public enum CompareResult {
        COMPARE_EQUAL, COMPARE_DIFFERENT
    }
}
