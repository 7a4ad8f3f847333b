/*
 * Builds one tab per event day, each showing a MyScheduleListFragment whose "selectedDate"
 * argument is that day as yyyy-MM-dd in the event's time zone. When no tab was saved, the tab
 * whose date matches today in that zone is selected. The selected tab is stored under "tab" on
 * save, and on recreation that key tells both view callbacks not to override the base class's
 * restored tab. Each time the options menu is prepared, the export item is hidden, and a
 * background read of the event's setting shows it again.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * My Schedule: one tab per day of the event, each the hourly list of the user's schedule for that
 * day. Today's tab is selected while the event runs. The menu offers the export to the device
 * calendar when the event allows it.
 */
public class MyScheduleTabsController extends ThemeUpdateableTabbedFragment {

    /**
     * The menu from the latest onPrepareOptionsMenu, which showExportButton reads; it is null
     * until the menu is first prepared.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, none of the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // The tab host must be set up before any addTab. It uses the child fragment manager, so
        // the day fragments belong to this fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Event event = Event.getSelectedEvent();
        TimeZone tz = Event.getSelectedEventTimeZone();
        // With no selected event or no time zone, no tabs are added and the tab host is returned
        // empty.
        if (event != null && tz != null) {
            EventDatesModel datesModel = new EventDatesModel(event);
            datesModel.loadWithMore(false);
            List<Date> dates = datesModel.getData();

            // The same yyyy-MM-dd string serves as the fragment argument, the tab tag and the
            // value compared with today. Both formats use the event's zone, so a date near
            // midnight falls on the event's day: one date gives the tag "2019-05-14" and a label
            // such as "Tue, May 14".
            SimpleDateFormat argumentFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            argumentFormat.setTimeZone(tz);
            SimpleDateFormat labelFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            labelFormat.setTimeZone(tz);
            // Today is taken in the event's zone rather than the device's, so it compares
            // correctly with the formatted tab days.
            String today = argumentFormat.format(Calendar.getInstance(tz).getTime());

            // This stays 0 when no event day is today, which selects the first tab.
            int todayTab = 0;
            for (int i = 0; i < dates.size(); i++) {
                String day = argumentFormat.format(dates.get(i));
                Bundle args = new Bundle();
                args.putString("selectedDate", day);
                tabHost.addTab(tabHost.newTabSpec(day).setIndicator(labelFormat.format(dates.get(i))),
                        MyScheduleListFragment.class, args);
                // If two dates format to the same day, the later index wins.
                if (day.equals(today)) {
                    todayTab = i;
                }
            }
            if (savedInstanceState == null || !savedInstanceState.containsKey("tab")) {
                tabHost.setCurrentTab(todayTab);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class selects the saved tab (or the first one); with nothing saved the tab
        // chosen above is kept.
        int current = tabHost.getCurrentTab();
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null || !savedInstanceState.containsKey("tab")) {
            tabHost.setCurrentTab(current);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This guards the case where the view was never created and no tab host exists to read.
        if (tabHost != null) {
            // This key is the one onCreateView and onViewCreated check so they skip selecting
            // today after a restore.
            outState.putInt("tab", tabHost.getCurrentTab());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.myschedule_fragment_tabs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        // This runs on every prepare, so each menu invalidation hides the export item and checks
        // the setting again.
        showExportButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            // The dialog goes to the activity's fragment manager, not this fragment's child
            // manager.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(new ExportCalendarDialogFragment(), "export_calendar_dialog")
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the export action only when the event allows the export; the setting is read off the
     * main thread.
     */
    private void showExportButton() {
        final MenuItem exportItem = menu != null ? menu.findItem(R.id.action_export) : null;
        if (exportItem == null) {
            return;
        }
        // The item is hidden until the background check answers, so it never shows for an event
        // that forbids export.
        exportItem.setVisible(false);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Event event = Event.getSelectedEvent();
                return event != null && event.isAllowScheduleExport();
            }

            @Override
            protected void onPostExecute(Boolean show) {
                exportItem.setVisible(show);
            }
        }.execute();
    }

    /**
     * My Schedule has no badge.
     */
    @Override
    protected String getNotificationsCount() {
        // Null means no count.
        return null;
    }
}
