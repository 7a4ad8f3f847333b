package com.pelnenix.bearing.client.eventguide.schedule;

import android.databinding.ObservableArrayList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleItemAnimator;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.ScheduleDialogHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyScheduleRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The core base schedule list. Any logic that can be shared across the all types of schedules lives here.
 */
public class BaseScheduleListFragment extends RecyclerFragment {
    /**
     * Created in onCreate but never read by this class; subclasses reach it through the protected
     * field.
     */
    protected ScheduleDialogHelper scheduleDialogHelper;
    // Adapter for this schedule which handles the updates from any view models
    protected ScheduleListRecyclerAdapter adapter;
    /**
     * Obtained from a ViewModelHolderFragment in the child fragment manager, so the same instance
     * outlives configuration changes and keeps the filter and loaded data.
     */
    protected BaseScheduleListViewModel listViewModel;
    /**
     * May stay null when no saved state, no argument and no intent data supply a filter; every
     * reader checks for null first.
     */
    protected ScheduleFilter scheduleFilter;
    private EntityPolicyHelper entityPolicyHelper;
    /**
     * Last value passed to setUserVisibleHint, used to act only on a change between visible and
     * hidden rather than on every call.
     */
    private boolean isVisible;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entityPolicyHelper = new EntityPolicyHelper();
        scheduleDialogHelper = new ScheduleDialogHelper();

        // Let's get the list view model instance from our view model holder fragment
        listViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(),
                getListViewModelClass());
        // Set the observed content for the view model
        listViewModel.setObservedUri(getObservedUri());

        // After we initialized the view model from the holder let's retrieve the stored
        // schedule filter query string.
        // We check the saved instance first then the provided Bundle
        final Bundle arguments = getArguments();
        // On restore the view model already holds the filter that was in use, which may have
        // changed since launch, so the arguments are not read again.
        if (savedInstanceState != null) {
            // Grab the schedule filter from the view model
            scheduleFilter = listViewModel.getScheduleFilter();
        } else if (arguments != null && !TextUtils.isEmpty(arguments.getString("filterQueryString"))) {
            // An empty "filterQueryString" counts as absent, so the intent data below can still
            // supply the filter.
            scheduleFilter = new ScheduleFilter(arguments.getString("filterQueryString"));
        }

        // Otherwise fall back to a filter supplied through the launching intent's data string
        if (scheduleFilter == null && !TextUtils.isEmpty(getActivity().getIntent().getDataString())) {
            // Reached on restore too if the view model returned no filter, so the intent data acts
            // as the last fallback in every case.
            scheduleFilter = new ScheduleFilter(getActivity().getIntent().getDataString());
        }

        // Finally, set the initial filter to the view model
        listViewModel.setInitialScheduleFilter(scheduleFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The parent inflates getContentId(), so the recycler view exists only after this call.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        // Added once per view creation; a recreated view gets a fresh RecyclerView, so dividers do
        // not stack.
        getRecyclerView().addItemDecoration(itemDecoration);
        getRecyclerView().setItemAnimator(new ScheduleItemAnimator());

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // The launching item's display name overrides the activity title only when it is
        // non-empty.
        final String title = getActivity().getIntent().getStringExtra("launch_item_display_name");
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }

        // Callbacks are attached before any load, so a result delivered right away still reaches
        // this fragment. They are removed again in onStop.
        setupViewModelCallbacks();

        // In a pager only the visible page logs and loads. Hidden pages do this later in
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            // Schedule is visible so it is time to trigger an achievement, send a page view analytic and load the data
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cleared so the view model, which outlives this fragment, does not keep a strong
        // reference to a stopped fragment.
        clearViewModelCallbacks();

        // During a rotation auto reload stays off because the new instance reloads itself in
        // onStart.
        if (getUserVisibleHint()) {
            // Auto reload on content changes unless the activity is only changing its configuration
            enableReloadWhenContentChanged(!getActivity().isChangingConfigurations());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs only on a change from visible to hidden; repeated hidden hints are ignored.
        if (!isVisibleToUser && isVisible) {
            // We are no longer in view, so reload when the content changes
            enableReloadWhenContentChanged(true);
        } else if (isVisibleToUser && !isVisible && isAdded()) {
            // isAdded() guards against hints that arrive before attachment, when getActivity() and
            // getString() are not yet usable. onStart covers that case once the fragment is added.
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }

        // Updated after the checks above so that they compare against the previous state.
        isVisible = isVisibleToUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentId() {
        return R.layout.schedule_list_layout;
    }

    /**
     * We are using view models for the heavy lifting of this schedule so we aren't actually using
     * a cursor loader. We are forced to override this method since this schedule is built on top of
     * the RecyclerFragment so let's just make sure we don't try to load this list with an invalid URI.
     */
    @Override
    protected Uri getListUri() {
        // Null tells RecyclerFragment there is no cursor URI to load; the data comes from
        // listViewModel instead.
        return null;
    }

    /**
     * Sends the page view analytics metrics for the given schedule list
     */
    protected void logEventPageViewedMetrics() {

        final TrackedParameterMap map = new TrackedParameterMap();

        map.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());

        // Passes the fragment arguments as well, which may be null when the fragment was created
        // without them.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, getAnalyticsType(),
                "activities", getArguments(), map);
    }

    /**
     * Triggers a game achievement for when a user views the schedule.
     */
    protected void triggerPageViewedGameAchievement() {
        triggerGameAchievement(PlayerAction.TriggerName.VIEW_SCHEDULE);
    }

    /**
     * Triggers a schedule related event for play games
     *
     * @param triggerName the player action trigger name
     */
    protected void triggerGameAchievement(final PlayerAction.TriggerName triggerName) {
        // Only a GuideActivity host records player actions. Any other host, or a null activity, is
        // silently skipped.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(triggerName);
        }
    }

    /**
     * Returns the analytics title for this schedule page
     *
     * @return the formatted string title for this screen
     */
    protected String getAnalyticsTitle() {
        return getString(com.pelnenix.bearing.R.string.analytics_schedule_page_view_title);
    }

    /**
     * Return the type of schedule view that is being loaded. With a filter query string or w/o
     *
     * @return will return the filtered tracking type if there is a filter query string, or the
     * regular tracked type if there isn't one
     */
    protected TrackedParameterType getAnalyticsType() {
        // A filter object with no active rules is tracked as a plain list.
        return (scheduleFilter != null && scheduleFilter.hasFilter()) ?
                TrackedParameterType.VIEW_TYPE_FILTERED_LIST : TrackedParameterType.VIEW_TYPE_LIST;
    }

    /**
     * Loads the schedule list and date view pager if applicable. All extending classes should override this
     * method when loading their data. However, they should call the <code>BaseScheduleListFragment</code>
     * {@code loadList(...)} method when invoking the call back.
     *
     * @param forceLoad <code>true</code> to force a reload the existing data.
     */
    protected void loadData(final boolean forceLoad) {
        // Null date and null search term mean the whole list, limited only by the current filter.
        loadList(null, scheduleFilter, null, forceLoad);
    }

    /**
     * Returns the empty view mode for the schedule list.
     */
    protected int getListEmptyViewMode() {
        /*
         * Use the "filter produced no results" mode when a filter is active (aka when
         * a given set of rules produced zero results)
         */
        return ((scheduleFilter != null) && scheduleFilter.hasFilter()) ? 1 : 0;
    }

    /**
     * Returns the type of list view model this schedule will use. All schedules extending <code>BaseScheduleListFragment</code>
     * should override this method if they use a special type of list view model.
     *
     * @return the base list view model
     */
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        // This class is used as the key for the holder lookup in onCreate, so an override must
        // return the same class on every call.
        return BaseScheduleListViewModel.class;
    }

    /**
     * Returns the observed content URI for the view model, which is simply the activity-tracks returned
     * for the selected event. All fragments that extend the <code>BaseScheduleListFragment</code>
     * should override this method if it doesn't suit their needs.
     *
     * @return the base view model observed uri
     */
    protected Uri getObservedUri() {
        // Depends on the event selected when onCreate runs; a later change of event is not picked
        // up here.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(),
                "activity-tracks").build();
    }

    /**
     * Simply sets the observed data callback the view model should return data back to. The view model
     * holds its callbacks strongly, therefore we need to clear them on stop.
     */
    protected void setupViewModelCallbacks() {
        // Null only if this is called before onCreate, in which case nothing is attached.
        if (listViewModel != null) {
            listViewModel.setCallback(getOnListFinishLoadingCallback());
            listViewModel.setOnUserActionsCallback(getOnUserActionCallback());
        }
    }

    /**
     * Clears the callbacks since the view model holds them strongly.
     */
    protected void clearViewModelCallbacks() {
        // The null check matches setupViewModelCallbacks, so stop is safe even if creation ended
        // early.
        if (listViewModel != null) {
            listViewModel.clearCallback();
            listViewModel.clearUserAction();
        }
    }

    /**
     * Calls on the <code>BaseScheduleListViewModel</code> to load the data for the given date and filter.
     * All fragments that have extended the <code>BaseScheduleListFragment</code> and overriden the {@code loadData(...)}
     * method should make sure they call this method for loading.
     *
     * @param selectedDate   the selected date text
     * @param scheduleFilter the filter to apply
     * @param searchTerm     the search term to apply
     * @param forceReload    force a reload even if we are in the same view
     * @return true if the observable took action on the given date and filter, false if not and extra handling is neccesary
     */
    protected boolean loadList(final String selectedDate, final ScheduleFilter scheduleFilter,
                               final String searchTerm, final boolean forceReload) {
        // Throws if called before onCreate has set listViewModel; unlike the callback helpers, it
        // has no null check.
        return listViewModel.loadScheduleListData(selectedDate, scheduleFilter, searchTerm, forceReload);
    }

    /**
     * Gets the callback which is invoked when the list has been loaded with data.
     */
    protected ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>> getOnListFinishLoadingCallback() {
        // Creates a new anonymous instance on each call. It captures this fragment, which is why
        // it is cleared in onStop.
        return new ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>>() {
            @Override
            public void onLoadFinished(final ObservableArrayList<ScheduleListItemViewModel> oldData,
                                       final ObservableArrayList<ScheduleListItemViewModel> data) {

                // Results that arrive with no selected event are dropped; the list stays as it was
                // and the loading indicator stays on.
                final Event activeEvent = Event.getSelectedEvent();

                if (activeEvent != null) {
                    // Captured once, when the adapter is created, so later toggles use this event
                    // oid even if the selected event changes.
                    final String eventOid = activeEvent.getOid();

                    // The adapter is built once, so its time zone and 12/24-hour format come from
                    // the first event seen and are never refreshed.
                    if (adapter == null) {
                        // Set up the adapter for the schedule with the proper time zone
                        adapter = new ScheduleListRecyclerAdapter(TimeZone.getTimeZone(activeEvent.getTimeZone()),
                                getEventTimeFormat(activeEvent));

                        adapter.setOnToggleListener(new ScheduleListRecyclerAdapter.OnToggleListener() {
                            @Override
                            public void onChange(final int position, final String sessionOid,
                                                 final boolean intendToAdd,
                                                 final boolean hasLimitedCapacity) {
                                // The achievement is sent for add attempts only, before the view
                                // model acts, so it fires even if the add later fails. Removals do
                                // not trigger it.
                                if (intendToAdd) {
                                    // Trigger a game achievement if the user is attempting to add a session to their schedule
                                    triggerGameAchievement(PlayerAction.TriggerName.ADD_SESSION);
                                }
                                handleAddToScheduleAction(eventOid, position, sessionOid,
                                        intendToAdd);
                            }
                        });
                    }

                    // Check to see if this is the very first time we are setting the adapter's data.
                    final boolean freshLoad = (oldData == null) ? true : false;

                    // Let's determine if we should display an empty view to the user (i.e no data was returned)
                    ((EmptyScheduleRecyclerView) getRecyclerView()).setEmptyViewMode(getListEmptyViewMode());

                    // Display settings are reapplied on every load because the selected date,
                    // which affects the header mode, or the event flags may have changed.
                    adapter.setHeaderDisplayMode(getListHeaderDisplayMode());
                    adapter.setScheduleAddEnabled(activeEvent.isSessionSchedulingEnabled());
                    adapter.setSessionCapacityIntegrationEnabled(
                            activeEvent.getSessionCapacityIntegrationEnabled());

                    // Set the data onto the schedule adapter so it can be displayed to the user.
                    adapter.setItems(data);

                    // Attach the adapter to the recycler view if it isn't already
                    if (getRecyclerView().getAdapter() != adapter) {
                        // Attaching only when the adapter differs avoids rebinding the whole list,
                        // and losing the scroll position, on each reload.
                        getRecyclerView().setAdapter(adapter);
                    }

                    // Turns off the loading progress indicator
                    setLoading(false);

                    // Auto scroll happens only when oldData is null, so later reloads keep the
                    // user's position.
                    handleAutoScrolledPosition(freshLoad);

                    // Hook for subclasses, called last so the adapter, the items and the scroll
                    // position are already in place.
                    postOnLoadFinished();
                }
            }
        };
    }

    /**
     * Override in subclasses to handle onLoadFinish
     */
    protected void postOnLoadFinished() {

    }

    /**
     * Gets the callback which is invoked when a user's schedule action succeeded.
     */
    protected BaseScheduleListViewModel.OnUserActionsCallback getOnUserActionCallback() {
        // Only successful adds show a toast; removals succeed silently. The application context is
        // used so the toast can still show after the fragment is detached.
        return new BaseScheduleListViewModel.OnUserActionsCallback() {
            @Override
            public void onSuccess(final boolean intendToAdd) {
                if (intendToAdd) {
                    Toast.makeText(ApplicationDelegate.getContext(),
                            ApplicationDelegate.getContext().getResources()
                                    .getString(com.pelnenix.bearing.R.string.schedule_added_to_schedule_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Method to handle the closest scheduled position for a given event. Override to
     * provide a customized closest position that is not the first index.
     *
     * @param firstLoad <code>true</code> if this the first time the data for this screen has been loaded.
     */

    protected void handleAutoScrolledPosition(final boolean firstLoad) {
        // Make sure we auto scroll the view to the most appropriate schedule given the current date
        final Event event = Event.getSelectedEvent();
        // Assumes the adapter is set. This is true when called from the load callback, which
        // creates it first.
        if (event != null && getRecyclerView() != null && firstLoad) {
            // "Now" is measured in the event's time zone, not the device's, so "closest" matches
            // the event's local day.
            int positionCompleted = adapter.getClosestPositionToDate(Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone())));
            // Let's automatically scroll our list to the most appropriate item for this date in the adapter's dataset
            getRecyclerView().scrollToPosition(positionCompleted == -1 ? 0 : positionCompleted);
        }
    }

    /**
     * @return an integer denoting the header display mode
     */
    protected int getListHeaderDisplayMode() {
        // Mode 0 is the default here; the day-based subclass returns 1 for a single-day list.
        return 0;
    }

    /**
     * Invokes logic to handle a user's schedule add toggle action. We will show a dialog if the given
     * session has a limited capacity
     *
     * @param eventOid   the selected event oid
     * @param position   the current position the item is in within the adapter's data set
     * @param sessionOid the session oid we are toggling
     * @param add        <code>true</code> if the user has selected to add the session to schedule,
     *                   <code>false</code> if the user wanted to remove from schedule
     */
    protected void handleAddToScheduleAction(final String eventOid, final int position,
                                             final String sessionOid, final boolean add) {
        // Handles both adding and removing, despite the limited-capacity name; the add flag is
        // passed through.
        if (listViewModel != null) {
            listViewModel.toggleAddToScheduleForLimitedCapacitySession(eventOid, position, sessionOid, add);
        }
    }

    /**
     * Enables the reload when any content changes within the <code>ListViewModel</code>. This is here so child
     * classes (Ex: MultiDaysScheduleListFragment) can set this setting to their own models without having to
     * worry about redoing the logic here.
     *
     * @param enableReload whether to reload when the content changes
     */
    protected void enableReloadWhenContentChanged(final boolean enableReload) {
        // Quietly ignored before the view model exists.
        if (listViewModel != null) {
            listViewModel.setEnableReloadWhenContentChanged(enableReload);
        }
    }

    /**
     * Formats are fixed to the event time zone, so session times show as local event time. For
     * example, 14:30 event time shows as "2:30 PM" under 12-hour settings.
     */
    private SimpleDateFormat getEventTimeFormat(final Event event) {
        // Determine 24 vs  12 hour format based on local time format settings
        final SimpleDateFormat dateFormat = DateFormat.is24HourFormat(
                ApplicationDelegate.getContext()) ? new SimpleDateFormat(
                "HH:mm", Locale.getDefault()) : new SimpleDateFormat(
                "h:mm a", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));

        return dateFormat;
    }
}
