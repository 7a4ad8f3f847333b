/*
 * Keeps the state of one schedule list screen and refreshes its rows. loadScheduleListData
 * compares the date, filter and search term with the last ones, then either runs queryRows on a
 * background task or delivers the rows already held in data. Schedule item change broadcasts and
 * content changes both call it again with forceReload, but only once rows exist. Toggles record
 * the user's intent in pendingToggles before the request goes out. A later change broadcast
 * settles that intent and calls onUserActionsCallback only when the outcome matches it.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.databinding.ObservableArrayList;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.MultiDaysScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the rows of a schedule list (the event's sessions, for one date, filter and search) off
 * the main thread and hands them to its callback. The last rows are kept, so returning to the
 * list shows them again without a query unless something changed. It also sends the user's add
 * and remove toggles on their way and reports the ones that went through.
 */
public class BaseScheduleListViewModel extends ObservedViewModel<ObservableArrayList<ScheduleListItemViewModel>> {

    /**
     * These hold the last date, filter and search term passed to loadScheduleListData, and the
     * reloads reuse them.
     */
    private String selectedDate;
    private ScheduleFilter scheduleFilter;
    private String searchTerm;
    /**
     * The filter query string the list was opened with; the banner shows only for other filters.
     */
    private String initialFilterQueryString;
    private OnUserActionsCallback onUserActionsCallback;
    /**
     * Sessions toggled by the user whose change has not been reported yet, with the intended state.
     */
    private final Map<String, Boolean> pendingToggles = new HashMap<String, Boolean>();

    /**
     * Receives the outcome of a user's add or remove toggle.
     */
    public interface OnUserActionsCallback {
        /**
         * @param intendToAdd true when the session was added, false when it was removed
         */
        void onSuccess(boolean intendToAdd);
    }

    public void setOnUserActionsCallback(OnUserActionsCallback callback) {
        this.onUserActionsCallback = callback;
    }

    public void clearUserAction() {
        // Later broadcasts still settle pending toggles, but report nothing.
        onUserActionsCallback = null;
    }

    public void setInitialScheduleFilter(ScheduleFilter scheduleFilter) {
        // Kept only the first time, so a fragment recreated over this model does not move the
        // reference point of the banner.
        if (initialFilterQueryString == null) {
            initialFilterQueryString = filterQueryString(scheduleFilter);
        }
        // The working filter is set only when none is held, so a filter chosen later survives a
        // recreated fragment.
        if (this.scheduleFilter == null) {
            this.scheduleFilter = scheduleFilter;
        }
    }

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    /**
     * @return whether the current filter is the one the list was opened with
     */
    public MultiDaysScheduleListFragment.CompareResult getCompareResult() {
        // Filters are compared by query string, and a missing filter counts as
        // ScheduleFilter(null). Opening with no filter and later holding that default filter
        // therefore gives COMPARE_EQUAL.
        String current = filterQueryString(scheduleFilter);
        return TextUtils.equals(current, initialFilterQueryString == null ? filterQueryString(null) : initialFilterQueryString)
                ? MultiDaysScheduleListFragment.CompareResult.COMPARE_EQUAL
                : MultiDaysScheduleListFragment.CompareResult.COMPARE_DIFFERENT;
    }

    private static String filterQueryString(ScheduleFilter filter) {
        // One shared null rule, so loadScheduleListData and getCompareResult agree on when two
        // filters differ.
        return (filter != null ? filter : new ScheduleFilter(null)).getFilterQueryString();
    }

    /**
     * Loads the rows for the given date, filter and search term. The rows are queried again when
     * one of them changed, when the content changed since the last load, when nothing was loaded
     * yet or when forced; otherwise the rows kept are delivered again.
     *
     * @return true when a new query was started
     */
    public boolean loadScheduleListData(String selectedDate, ScheduleFilter scheduleFilter, String searchTerm,
                                        boolean forceReload) {
        // A null and an empty search term count as the same, so clearing an empty search box
        // starts no query. A filter counts as changed only when its query string differs.
        boolean changed = !TextUtils.equals(this.selectedDate, selectedDate)
                || !TextUtils.equals(filterQueryString(this.scheduleFilter), filterQueryString(scheduleFilter))
                || !TextUtils.equals(emptyToNull(this.searchTerm), emptyToNull(searchTerm));

        // Stored before the query starts, so reloads triggered by broadcasts use the newest
        // criteria even while an older query is still running.
        this.selectedDate = selectedDate;
        this.scheduleFilter = scheduleFilter;
        this.searchTerm = searchTerm;

        if (data == null || changed || contentChanged || forceReload) {
            // Cleared here rather than when the rows arrive, so a change marked while this query
            // runs is not wiped by its result.
            contentChanged = false;
            // Built before the task starts, so the background thread never reads fields that later
            // calls overwrite.
            final ScheduleCriteriaHelper criteria = getScheduleCriteriaHelper(selectedDate, scheduleFilter, searchTerm);
            new AsyncTask<Void, Void, ObservableArrayList<ScheduleListItemViewModel>>() {
                @Override
                protected ObservableArrayList<ScheduleListItemViewModel> doInBackground(Void... params) {
                    return queryRows(criteria);
                }

                @Override
                protected void onPostExecute(ObservableArrayList<ScheduleListItemViewModel> rows) {
                    // onPostExecute hands the rows to deliverResult on the main thread.
                    deliverResult(rows);
                }
            }.execute();
            return true;
        }

        // Unchanged criteria hand back the held rows at once, without a query, and the method
        // returns false.
        deliverResult(data);
        return false;
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static ObservableArrayList<ScheduleListItemViewModel> queryRows(ScheduleCriteriaHelper criteria) {
        ObservableArrayList<ScheduleListItemViewModel> rows = new ObservableArrayList<ScheduleListItemViewModel>();
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(criteria.getListUri(), null,
                criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
        // A null cursor yields an empty list, so deliverResult always receives a list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    rows.add(ScheduleListItemViewModel.buildScheduleListItemViewModel(cursor));
                }
            } finally {
                // Closed in finally, so a row that fails to build still releases the cursor.
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * The query of this list: the event's sessions of the date, narrowed by the search term and
     * the filter.
     */
    protected ScheduleCriteriaHelper getScheduleCriteriaHelper(String selectedDate, ScheduleFilter scheduleFilter,
                                                               String query) {
        return new ScheduleCriteriaHelper.Builder()
                .selectedEvent(Event.getSelectedEvent())
                .listName("activity-tracks")
                .dateValue(selectedDate)
                .searchTerm(query)
                .scheduleFilter(scheduleFilter)
                .build();
    }

    /**
     * Adds the session to, or removes it from, the user's schedule as the session detail does:
     * through the reservation path with session capacity, otherwise through the local toggle.
     *
     * @param position the row of the session (not used to find it)
     */
    public void toggleAddToScheduleForLimitedCapacitySession(final String eventOid, int position,
                                                             final String sessionOid, final boolean add) {
        if (TextUtils.isEmpty(sessionOid)) {
            return;
        }
        // Recorded before the background lookup, so a broadcast that arrives for this oid finds
        // the intent.
        pendingToggles.put(sessionOid, add);
        new AsyncTask<Void, Void, Session>() {
            @Override
            protected Session doInBackground(Void... params) {
                return SyncObject.findFirstByOid(Session.class, sessionOid);
            }

            @Override
            protected void onPostExecute(Session session) {
                if (session == null) {
                    // An unknown session cannot be toggled, so its intent is dropped and no
                    // callback will follow.
                    pendingToggles.remove(sessionOid);
                    return;
                }
                // The feature flag is read on every toggle and picks the capacity-aware request or
                // the legacy one. Both receive the same event, session, direction and list
                // context.
                if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                    SessionRequirements.handleSessionSchedulingRequest(eventOid, session, add,
                            TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_LIST_VIEW);
                } else {
                    SessionRequirements.handleSessionSchedulingRequestLegacy(eventOid, session, add,
                            TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_LIST_VIEW);
                }
            }
        }.execute();
    }

    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged");
    }

    /**
     * A session was added or removed: a toggle of the user that reached the intended state is
     * reported, and the rows are read again so the list shows the new state.
     */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        String changedOid = intent.getStringExtra("changedOid");
        // Any changeType other than sessionsAdded counts as a removal.
        boolean added = "sessionsAdded".equals(intent.getStringExtra("changeType"));
        // remove both reads and clears the intent, so one broadcast settles one toggle. A change
        // the user did not make here, or one in the opposite direction, reports nothing.
        Boolean intended = changedOid == null ? null : pendingToggles.remove(changedOid);
        if (intended != null && intended == added && onUserActionsCallback != null) {
            onUserActionsCallback.onSuccess(added);
        }
        // Reloads only when rows were loaded before; before the first load, a broadcast only
        // settles toggles.
        if (data != null) {
            loadScheduleListData(selectedDate, scheduleFilter, searchTerm, true);
        }
    }

    /**
     * Marks the rows out of date; they are read again at once when reloading on changes is on.
     */
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // When enableReloadWhenContentChanged is off, the rows stay until the next
        // loadScheduleListData call, which queries if contentChanged is set.
        if (enableReloadWhenContentChanged && data != null) {
            loadScheduleListData(selectedDate, scheduleFilter, searchTerm, true);
        }
    }
}
