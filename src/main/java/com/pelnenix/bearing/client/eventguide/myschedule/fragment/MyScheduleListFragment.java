/*
 * Lists the user's schedule items for one day, grouped under hourly section headers.
 * HourlyScheduleItemModel supplies the data; ScheduleItemDataSourceAdapter and a
 * ScheduleSectionedListDataSourceAdapter turn it into list rows. The model is reloaded through
 * updateView whenever a local "com.pelnenix.schedule.updated" broadcast arrives or the active
 * event's "my-schedule" list URI changes. Both listeners are registered in onAttach and removed in
 * onDetach. Between onStart and onStop, a self-reposting Handler task refreshes the visible rows
 * and header time markers at each quarter hour. The "selectedDate" argument (yyyy-MM-dd in the
 * event's time zone) sets the model query and the initial scroll position.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ScheduleSectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyScheduleListFragment extends ABaseListViewFragment implements CCContentObserver.ContentObserverWrapper {

    private static final String TAG = MyScheduleListFragment.class.getSimpleName();

    /**
     * Set up by setupDataSource, which also wires the model to it as a delegate.
     */
    ScheduleItemDataSourceAdapter _adapter = null;
    /**
     * Either restored from the "model" parcelable in the extras or created fresh in
     * setupDataSource.
     */
    HourlyScheduleItemModel _model = null;

    private BroadcastReceiver receiver;
    /**
     * Bound to the looper of the thread that constructs the fragment; the marker task is posted
     * and reposted on it.
     */
    private final Handler handler = new Handler();
    /**
     * Created once in onStart and reused afterwards. Each run schedules the next run on the
     * handler.
     */
    private Runnable timeIndicatorTask;

    private CCContentObserver contentObserver;
    /**
     * Recreated on every registerContentObserver call and handed to CCContentObserver through
     * getContentObserver. It is null while no event is registered.
     */
    private ContentObserver observer;


    public MyScheduleListFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.view_card_list,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        setupDataSourceWithParameters();
    }

    private void registerScheduleUpdateReceiver() {
        // The receiver object is created once and reused. It is registered again on every attach
        // and unregistered on every detach.
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateView();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            receiver, new IntentFilter("com.pelnenix.schedule.updated"));
    }

    /**
     * Both the broadcast receiver and the content observer funnel into this single reload of the
     * model.
     */
    protected void updateView() {
        _model.refreshData();
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Update visible schedule items and the time markers of visible headers.
     */
    private void updateVisibleViews() {
        ListView listView = this.getListView();
        // Only attached child views are visited. getChildAt indexes from the first visible
        // position, so i runs from 0 to last - first. The current time is read once, so every
        // header is compared against the same instant.
        if (listView != null) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            Calendar currentTime = Calendar.getInstance();
            for (int i = 0; i <= last - first; i++) {
                View view = listView.getChildAt(i);
                if (view instanceof SummaryScheduleItemView) {
                    ((SummaryScheduleItemView) view).update();
                } else if (view instanceof ScheduleItemHeaderLayout) {
                    ((ScheduleItemHeaderLayout) view).update(currentTime);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateVisibleViews();
        // initialize the task that will update the time markers if it hasn't been initialized
        if (timeIndicatorTask == null) {
            timeIndicatorTask = new Runnable() {
                @Override
                public void run() {
                    // Once the view is gone the task stops rescheduling itself.
                    if (getView() != null) {
                        updateVisibleViews();
                        // The delay is aligned to the next quarter-hour boundary, so markers move
                        // when the displayed time step changes.
                        handler.postDelayed(timeIndicatorTask, getTimeTillNextMarkerUpdate(Calendar.getInstance()));
                    }
                }
            };
        }
        // post returns false when the handler's looper is exiting; in that case the markers are
        // not refreshed on a timer and the failure is only logged.
        if (!handler.post(timeIndicatorTask)) {
            CCLogger.verbose(TAG, "onStart: ", "unable to add timer task.");
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so list refreshes continue while the fragment
        // is attached but stopped.
        registerScheduleUpdateReceiver();
        registerContentObserver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceiver();
        unregisterContentObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending marker update; onStart posts the task again immediately.
        handler.removeCallbacks(timeIndicatorTask);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the arguments together with the parcelled model under "model", the key
        // setupDataSource reads back from its extras.
        outState.putAll(this.getArguments());
        outState.putParcelable("model", _model);
    }

    // markers move in 15 minute steps
    private long getTimeTillNextMarkerUpdate(Calendar date) {
        // Seconds are ignored. At minute 37, 37 % 15 = 7 gives 8 minutes, landing on :45. On an
        // exact boundary such as minute 30 the remainder is 0, so a full 15 minutes is used.
        int time = date.get(Calendar.MINUTE);
        time = time % 15;
        return (time > 0) ? TimeUnit.MINUTES.toMillis(15 - time) : TimeUnit.MINUTES.toMillis(15);
    }

    @Override
    protected void setupDataSource(final Bundle extras) {
        // Does nothing until the fragment has a view, because the list adapter and selection need
        // the ListView.
        if (this.getView() != null) {
            _adapter = new ScheduleItemDataSourceAdapter(ActiveEventHelper.getActiveEvent(this));

            if (extras != null) {
                _model = extras.getParcelable("model");
            }
            if (_model == null) {
                _model = new HourlyScheduleItemModel();
            }

            Date selectedDate = getSelectedDate();
            if (selectedDate != null) {
                // The query uses the raw argument string, and only when it parsed into a date.
                _model.setQuery(getSelectedDateArgument());
            }

            // The model reports changes to the item adapter, and the item adapter reports to this
            // fragment.
            _model.addDelegate(_adapter);
            _adapter.setModel(this._model);
            _adapter.setDelegate(this);

            ScheduleSectionedListDataSourceAdapter scheduleSectionedAdapter = new ScheduleSectionedListDataSourceAdapter(getActivity(), _adapter, _model,
                                                                                   R.layout.list_item_my_schedule_separator,
                                                                                   R.id.my_schedule_separator_hour,
                                                                                   ActiveEventHelper.getActiveEvent(this));
            this.setListAdapter(scheduleSectionedAdapter);

            // Skips loading when the model already holds data or a load is in progress, so a
            // restored model is not fetched twice.
            if (!_model.isLoaded() && Model.ModelState.loading != _model.getState()) {
                _model.loadWithMore(false);
            }

            // Scrolls so the list starts near the relevant hour computed from the selected day.
            int selectedPostion = getSelectedHour(selectedDate);
            this.getListView().setSelection(selectedPostion);

        }
    }

    private Date getSelectedDate()
    {
        Date selectedDate = null;
        String selectedDateArg = getSelectedDateArgument();
        if (selectedDateArg != null) {
            TimeZone tz = Event.getSelectedEventTimeZone();
            if (tz != null) {
                try {
                    // The format is a shared static, so its time zone is reset to the event's zone
                    // before every parse. Returns null when there is no argument, no event time
                    // zone, or the string does not parse.
                    selectedDateFormat.setTimeZone(tz);
                    selectedDate = selectedDateFormat.parse(selectedDateArg);
                } catch (ParseException | NullPointerException e) {
                    selectedDate = null;
                }
            }
        }
        return selectedDate;
    }

    private String getSelectedDateArgument() {
        Bundle bundle = getArguments();
        return bundle == null ? null : bundle.getString("selectedDate");
    }

    /**
     * A single static instance is shared by all fragments and is reconfigured per parse.
     */
    private static final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void setupFastScroll() {
        // Fast scrolling is always turned off for this list.
        this.getListView().setFastScrollEnabled(false);
    }

    protected int getSelectedHour(Date selectedDate) {
        // Hour 7 is the default. Without an event time zone, 7 is returned undoubled.
        int selectedHour = 7;
        TimeZone tz = Event.getSelectedEventTimeZone();
        if (tz != null) {
            Calendar selectedDay = Calendar.getInstance(tz);
            selectedDay.setTime(selectedDate);
            if (DateUtility.isToday(selectedDay)) {
                // For today, one hour before the current event-local hour is used. At 14:20, 14 -
                // 1 = 13, which doubles to 26. For any other day the result is 7 * 2 = 14.
                selectedHour = Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY) - 1;
            }
            // The hour is doubled to give the list position passed to setSelection.
            selectedHour *= 2;
        }
        return selectedHour;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void registerContentObserver() {
        Event currentEvent = ActiveEventHelper.getActiveEvent(this.getActivity());
        // Without an active event neither observer is created and getContentObserver keeps
        // returning null.
        if (currentEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
            return;
        }

        // Change callbacks are delivered on the looper of the thread that runs this registration.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateView();
            }
        };

        // Constructed with this fragment, which supplies the observer and context through the
        // wrapper interface.
        if (contentObserver == null) {
            contentObserver = new CCContentObserver(this);
        }
        Uri listUri = EventContentProvider.buildListUri(currentEvent, "my-schedule").build();
        // With descendants set to false, only changes to this exact list URI trigger a reload.
        contentObserver.registerSelf(listUri, false);
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            // The wrapper is dropped, so the next attach builds and registers a new one.
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        observer = null;
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so it is null while the fragment is detached.
        return getActivity();
    }
}
