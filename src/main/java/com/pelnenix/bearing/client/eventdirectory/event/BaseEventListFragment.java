/*
 * Shows a swipe-refreshable, paged list of events in a RecyclerView, fed by two loaders: one from
 * createLoader that supplies the rows, and a cursor loader that gathers the oids of downloaded
 * events so the adapter can mark them. Refreshes arrive as local broadcasts, including one sent by
 * the pull-to-refresh gesture itself. The receiver is registered only between onStart and onStop
 * and restarts the list loader. A non-empty search query disables pull-to-refresh and selects the
 * search empty state. Row taps and deletes go through an inner listener that logs metrics and
 * opens activities or dialogs.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.Environment;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.HeaderDecoration;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The abstract base class for event lists,
 * handling loader callback and local broadcast.
 *
 * Checkout sub classes of {@link BaseEventListFragment} for details
 */

public abstract class BaseEventListFragment extends RecyclerFragment implements EventDeletionConfirmDialog.OnDeletedListener,
        EventDeletionConfirmDialog.OnDismissedListener {

    /* package */ EventsListRecyclerAdapter adapter;
    /* package */ SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the current list loader. It is reassigned on every init or restart, nulled on loader
     * reset, and paged by the scroll listener.
     */
    private EventsListAsyncTaskLoader loader;
    /**
     * Attached in onStart only while null, so the RecyclerView gets a single scroll listener.
     * onCreateView nulls it so that a new view gets a new listener.
     */
    private EndlessOnScrollListener loadMoreListener;
    /**
     * Non-null exactly while registered with LocalBroadcastManager.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Null or empty means the plain list. It is taken from the arguments, overridden by saved
     * state and replaced by doSearch.
     */
    private String query;
    private LinearLayout passwordHint;
    protected EmptyListViewHolder emptyListViewHolder;
    private IEventAction eventActionListener;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;
    /**
     * Offline banner. It is only attached to the RecyclerView while updateOfflineHeader finds the
     * device offline.
     */
    private HeaderDecoration headerDecoration;
    /**
     * Swipe helper. Lifecycle and dialog-dismiss callbacks use it to close any row left swiped
     * open.
     */
    private ItemTouchHelperExtension helper;

    @Override
    protected int getContentId() {
        return R.layout.events_list_layout;
    }

    @Override
    protected Uri getListUri() {
        // No list URI is given. Rows come from the loader that createLoader builds.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new EventsListRecyclerAdapter();
        adapter.setEventActionListener(getEventActionListener());
        // The adapter starts out assuming more pages exist. The first onLoadFinished replaces this
        // with the loader's own answer.
        adapter.setHasMore(true);
        getRecyclerView().setAdapter(adapter);
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());
        loadMoreListener = null;



        // Inflated without a parent because it is used only as an item decoration, never added to
        // the view tree.
        View offlineStateHeader = inflater.inflate(R.layout.offline_state_list_view, null);
        TextView textView = (TextView) offlineStateHeader.findViewById(R.id.offline_state_list_view);

        // Enhanced directory apps replace the layout's default offline text with their own
        // message.
        if(ApplicationDelegate.isEnhancedDirectoryApplication()){
            textView.setText(com.pelnenix.bearing.R.string.directory_cc_app_offline_event_list_message);
        }
        headerDecoration = new HeaderDecoration(offlineStateHeader);


        // Resetting the listeners in Dialog confirm

        EventDeletionConfirmDialog dialog = (EventDeletionConfirmDialog) getFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG);
        // A deletion dialog restored by the fragment manager is found by its tag. It is pointed
        // back at this instance so that its deleted and dismissed callbacks reach the current
        // fragment.
        if (dialog != null) {
            dialog.setOnDeletedListener(BaseEventListFragment.this);
            dialog.setOnDismissedListener(BaseEventListFragment.this);
        }

        if(getArguments() != null) {
            // This query may still be replaced by the saved-state value in onViewCreated.
            query = getArguments().getString("query");
        }

        passwordHint = (LinearLayout) v.findViewById(R.id.events_list_password_hint);
        if(ApplicationDelegate.isCustomApp()) {
            passwordHint.setBackgroundColor(getResources().getColor(R.color.app_button_color));
            // Drawable alpha runs from 0 to 255, so 15 leaves the tint about 6% opaque.
            passwordHint.getBackground().setAlpha(15);
        }else{
            passwordHint.setBackgroundColor(getResources().getColor(R.color.app_navigation_bar_color));
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires onViewCreated to have set emptyListViewHolder. The empty-state content and
        // query saved here are what onViewCreated reads back.
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.getEmptyListItem());
        outState.putString("query", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //enable refresh control
        EmptyListViewHolder.EmptyListItem item = null;
        if(savedInstanceState != null){
            item = savedInstanceState.getParcelable("emptyStateParcelable");
            // A saved query takes precedence over the one from the fragment arguments.
            query = savedInstanceState.getString("query");
        }
        setupEmptyView(view, item);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The gesture does not reload directly. It broadcasts needsRefresh, and every
                // started list fragment, this one included, receives it and calls doRefresh.
                Intent intent = new Intent("com.pelnenix.eventDirectory.needsRefresh");
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        // Pull-to-refresh works only on the unfiltered list. While a search query is set, it is
        // switched off.
        if (TextUtils.isEmpty(query)) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * With no restored item, a fresh holder is built and filled from the current query and
     * connectivity. With a restored item, its content comes back as saved, and only the action
     * button's click listener has to be reattached, and only when that button is visible.
     */
    protected void setupEmptyView(View view, EmptyListViewHolder.EmptyListItem emptyListItem) {
        if (emptyListItem == null){
            emptyListViewHolder = new EmptyListViewHolder(view);
            updateEmptyView();
        }else{
            emptyListViewHolder = new EmptyListViewHolder(view, emptyListItem);
            if(emptyListViewHolder.actionButton.getVisibility() == View.VISIBLE){
                emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
            }
        }
    }

    public void updateEmptyView(){
        // Clearing everything first means each variant shows only the elements it sets.
        emptyListViewHolder.hideAllElements();

        if(!TextUtils.isEmpty(getQuery())){
            updateSearchEmptyView();
        }else{
            updateListEmptyView();
        }
    }

    public void updateSearchEmptyView(){
        // Online, the icon and texts depend on the event_groups feature. Offline, only a title is
        // set and everything else stays hidden.
        if(NetworkAvailabilityCheck.isOnline()) {
            if(ApplicationSettings.isFeatureEnabled("event_groups")){
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
                emptyListViewHolder.setTitleText(getString(com.pelnenix.bearing.R.string.directory_search_result_empty_set_title));
                emptyListViewHolder.setDescriptionText(getString(com.pelnenix.bearing.R.string.directory_search_result_empty_set_body));
            }else {
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
                emptyListViewHolder.setTitleText(getString(com.pelnenix.bearing.R.string.directory_event_search_empty_set_title));
                emptyListViewHolder.setDescriptionText(getString(com.pelnenix.bearing.R.string.directory_event_search_empty_set_body));
            }
        } else {
            emptyListViewHolder.setTitleText(getString(com.pelnenix.bearing.R.string.directory_offline_search_message));
        }
    }

    public void updateListEmptyView(){
        // Online without event_groups, the content is left to the subclass. Offline, a title is
        // shown and the icon is cleared by passing resource 0.
        if (NetworkAvailabilityCheck.isOnline()) {
            // We only show the call to action empty state if the "event_groups" plugin is enabled for this app.
            if(ApplicationSettings.isFeatureEnabled("event_groups")){
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
                emptyListViewHolder.setTitleText(getString(com.pelnenix.bearing.R.string.directory_event_list_empty_set_title));
                emptyListViewHolder.setDescriptionText(getString(com.pelnenix.bearing.R.string.directory_event_list_empty_set_body));
            }else {
                updateListEmptyViewContent();
            }
        } else {
            int emptyViewRes = com.pelnenix.bearing.R.string.directory_offline_event_list_message;
            if(ApplicationDelegate.isEnhancedDirectoryApplication()){
                emptyViewRes = com.pelnenix.bearing.R.string.directory_cc_app_offline_event_list_message;
            }
            emptyListViewHolder.setTitleText(getString(emptyViewRes));
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }

    /**
     * Fills the empty state when online and event_groups is disabled.
     */
    protected abstract void updateListEmptyViewContent();

    /**
     * Shows the refresh indicator and restarts the events loader.
     */
    protected void doRefresh(){
        swipeRefreshLayout.setRefreshing(true);
        // The scroll listener's loading state is reset before the reload replaces the data.
        if(loadMoreListener != null){
            loadMoreListener.resetLoadingState();
        }

        // The loader is restarted only while attached to an activity. The empty view and offline
        // header are updated either way.
        if(getActivity() != null) {
            loader = (EventsListAsyncTaskLoader) getLoaderManager().restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
        }
        updateEmptyView();
        updateOfflineHeader();
    }

    /**
     * Example: doSearch("abc") disables pull-to-refresh, while doSearch("") re-enables it. When
     * detached, only the stored query changes.
     */
    protected void doSearch(String query){
        this.query = query;
        if(getActivity() != null) {
            // The empty view is rebuilt from scratch so it reflects the new query rather than
            // restored content.
            setupEmptyView(getView(), null);
            loader = (EventsListAsyncTaskLoader) getLoaderManager().restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
            // Results for a new query are shown from the top.
            getRecyclerView().scrollToPosition(0);
            if (TextUtils.isEmpty(query)) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        loader = (EventsListAsyncTaskLoader) getLoaderManager().initLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());

        // Uses a fixed id that does not depend on getLoaderId. Its results only update the
        // adapter's set of downloaded oids.
        getLoaderManager().initLoader(R.id.cc_ed_downloaded_events_loader, null, new DownloadedEventsLoaderCallback());
    }

    @Override
    public void onStart(){
        super.onStart();
        if (loadMoreListener == null) {
            loadMoreListener = getEndlessOnScrollListener();
            getRecyclerView().addOnScrollListener(loadMoreListener);
        }
        // Paired with the unregister in onStop, so broadcasts are handled only while the fragment
        // is started.
        registerBroadcastReceiver();
        updateOfflineHeader();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(helper != null) {
            // A row swiped open before the fragment paused is closed on return.
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public void onDialogDismissed() {
        if(helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        unregisterBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        // The null check keeps repeated onStart calls from registering a second receiver.
        if(broadcastReceiver == null){
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if("com.pelnenix.userUpdated".equals(intent.getAction())
                            || "com.pelnenix.eventDirectory.needsRefresh".equals(intent.getAction())){
                        // A user update and an explicit refresh request are handled the same way,
                        // by a full reload.
                        doRefresh();
                    } else if ("com.pelnenix.event.HiddenEventDeleted".equals(intent.getAction())) {
                        // Check to see if we need to update the hidden list
                        int originalLoaderId = intent.getIntExtra("ParamLoaderId", -1);
                        // A deletion is applied only when it came from another list. Example: if
                        // ParamLoaderId equals this fragment's loader id, or the extra is missing
                        // and defaults to -1, the intent is ignored. Otherwise the parcelled event
                        // goes through onEventDeleted.
                        if (originalLoaderId != getLoaderId() && originalLoaderId != -1) {
                            LightWeightEvent lightWeightEvent = intent.getParcelableExtra("ParamDeleteHiddenEvent");
                            onEventDeleted(lightWeightEvent);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            addIntentFilters(filter);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void addIntentFilters(IntentFilter filter) {
        filter.addAction("com.pelnenix.eventDirectory.needsRefresh");
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.event.HiddenEventDeleted");
    }

    public void unregisterBroadcastReceiver(){
        if(broadcastReceiver != null){
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void showOfflineHeader() {
        // Removing before adding keeps the header attached once, even when it is already shown.
        getRecyclerView().removeItemDecoration(headerDecoration);
        getRecyclerView().addItemDecoration(headerDecoration);
    }

    private void hideOfflineHeader() {
        getRecyclerView().removeItemDecoration(headerDecoration);
    }

    private void updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader();
        } else {
            showOfflineHeader();
        }
    }

    public void showPasswordHint() {
        // The hint fades in over 300 ms and fades out over 150 ms. Visibility is switched
        // immediately while the animation plays.
        Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        am.setDuration(300);
        passwordHint.startAnimation(am);
        passwordHint.setVisibility(View.VISIBLE);
    }

    public void hidePasswordHint() {
        Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        am.setDuration(150);
        passwordHint.startAnimation(am);
        passwordHint.setVisibility(View.GONE);
    }

    private EndlessOnScrollListener getEndlessOnScrollListener() {
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            boolean updateHeader = false;
            @Override
            public void onLoadMore() {
                // The next page is requested only while the adapter reports more, holds more than
                // one item, and the fragment is attached. Example: at an item count of 1, nothing
                // is loaded. The password hint is hidden before paging.
                if (adapter.hasMore() && adapter.getItemCount() > 1 && getActivity() != null) {
                    passwordHint.setVisibility(View.GONE);
                    if(loader != null) {
                        loader.loadNextPage();
                    }
                }
                // Set on every load-more attempt so that the next scroll callback rechecks
                // connectivity once.
                updateHeader = true;
            }

            @Override
            public void onReachEnd() {
                // The hint appears at the bottom only with event_groups enabled and no further
                // pages.
                if(ApplicationSettings.isFeatureEnabled("event_groups") && !adapter.hasMore()){
                    showPasswordHint();
                }
            }

            @Override
            public void onLeaveEnd() {
                if(ApplicationSettings.isFeatureEnabled("event_groups")){
                    hidePasswordHint();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The header is refreshed on the first scroll after a load-more attempt, then the
                // flag is cleared. This avoids a connectivity check on every scroll event.
                if (updateHeader) {
                    updateOfflineHeader();
                    updateHeader = false;
                }
            }
        };
    }

    /**
     * This builds the default event directory url
     *
     * @return the url to find public events
     */
    protected Uri.Builder getBaseEventDirectoryUrl() {
        Environment env = ApplicationDelegate.getEnvironment();
        String env_dot;
        switch (env) {
            case PRODUCTION:
                env_dot = "";
            break;
            default:
                env_dot = "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
            break;
        }
        String app_id = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_application_oid);

        String base_url = "https://events" + env_dot + ".eventdirectory.example/api/client/event_directory/" + app_id + "/directory";

        Uri.Builder uriBuilder = Uri.parse(base_url).buildUpon();

        uriBuilder.appendQueryParameter("agent", "android");
        return uriBuilder;
    }

    /**
     * Id for the list loader. It is also compared with ParamLoaderId in HiddenEventDeleted
     * broadcasts.
     */
    protected abstract int getLoaderId();

    /**
     * Must return an EventsListAsyncTaskLoader, because every init and restart casts the result to
     * that type.
     */
    protected abstract Loader<List<Object>> createLoader();

    protected String getQuery() {
        return query;
    }

    public abstract TrackedParameterContext getMetricContext();

    private IEventAction getEventActionListener() {
        // Built lazily once, so each new adapter in onCreateView shares the same listener.
        if(eventActionListener == null){
            eventActionListener = new EventActionListener();
        }
        return eventActionListener;
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        // Built lazily once and reused by every helper that onCreateView creates.
        if(itemTouchHelperCallback == null){
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelper.START);
        }
        return itemTouchHelperCallback;
    }

    /**
     * Handles row actions: opening or downloading an event, and deleting one.
     */
    class EventActionListener implements IEventAction{
        @Override
        public void openEvent(final LightWeightEvent oneEvent, boolean isDownloaded) {
            // The current search text is captured so it can travel as short_code in the download
            // URL.
            String query = getQuery();
            // Logged before branching, so a locked, undownloaded event is also recorded as a
            // download action.
            logMetricForEventAction(isDownloaded ? TrackedParameterValue.EVENT_ACTION_OPEN : TrackedParameterValue.EVENT_ACTION_DOWNLOAD, oneEvent);
            if(isDownloaded){
                startOpenEventIntent(oneEvent);
            } else {
                // If the event is 'locked'
                if ("locked".equals(oneEvent.getType())) {
                    // Open the "locked event" dialog fragment
                    CheckEventAccessDialog frag = CheckEventAccessDialog.newInstance(oneEvent, getMetricContext());
                    frag.show(getFragmentManager(), null);
                }
                else {
                    startDownloadEventIntent(oneEvent, query);
                }
            }
        }

        private void startDownloadEventIntent(LightWeightEvent oneEvent, String query) {
            Uri.Builder builder = Uri.parse(oneEvent.getDirectoryInfoUrl()).buildUpon();
            // The search text is appended to the event's directory info URL as the short_code
            // parameter.
            builder.appendQueryParameter("short_code", query);
            Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getContext(), oneEvent.getOid(), builder.toString(), oneEvent, getMetricContext());
            startActivity(intent);
        }

        private void startOpenEventIntent(LightWeightEvent oneEvent) {
            Intent intent = EventOpeningActivity.buildEventOpeningIntent(getContext(), oneEvent.getOid(), oneEvent.getName());
            startActivity(intent);
        }

        @Override
        public void deleteEvent(LightWeightEvent oneEvent) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, oneEvent);
            // Both listeners are set here. The tag lets onCreateView find the dialog and rebind
            // them after recreation.
            EventDeletionConfirmDialog frag = EventDeletionConfirmDialog.newInstance(oneEvent);
            frag.setOnDeletedListener(BaseEventListFragment.this);
            frag.setOnDismissedListener(BaseEventListFragment.this);
            frag.show(getFragmentManager(), EventDeletionConfirmDialog.TAG);
        }

        private void logMetricForEventAction(final TrackedParameterValue action, final LightWeightEvent lightWeightEvent) {
            AnalyticsEngine.logEventDirectoryMetrics(getMetricContext(), TrackedActionType.EVENT_DIRECTORY_ACTION, lightWeightEvent, action);
        }
    }

    @Override
    public void onEventDeleted(LightWeightEvent lightWeightEvent) {
        // The event is dropped from the adapter only when shouldRemove allows it. The activity
        // check then runs either way.
        if(shouldRemove(lightWeightEvent)){
            if(adapter != null){
                adapter.removeAnEvent(lightWeightEvent);
            }
        }
        // When hosted by EventDirectoryController with the search collapsed, the activity is asked
        // to re-evaluate its search screen.
        if (getActivity() instanceof EventDirectoryController
                && !((EventDirectoryController) getActivity()).getSearchParcel().isSearchExpanded()) {
            ((EventDirectoryController) getActivity()).checkShowingSearchScreen();
        }
    }

    protected boolean shouldRemove(LightWeightEvent lightWeightEvent) {
        // Hidden events are always removed. In enhanced directory apps, every deleted event is
        // removed.
        return "hidden".equals(lightWeightEvent.getType()) || ApplicationDelegate.isEnhancedDirectoryApplication();
    }

    protected View.OnClickListener getCallToActionExpandSearchListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSearchView();
            }
        };
    }

    public void expandSearchView(){
        // Does nothing unless the host activity implements SearchableView.
        if(getActivity() instanceof SearchableView){
            ((SearchableView)getActivity()).expandSearchView();
        }
    }

    /**
     * Connects the list loader to the adapter and the refresh indicator.
     */
    class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>>{
        @Override
        public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
            // The refresh spinner stops on every delivered result, whether from a refresh, a
            // search or a next page.
            swipeRefreshLayout.setRefreshing(false);

            if (loader instanceof EventsListAsyncTaskLoader) {
                // refresh event should reset hasMore
                adapter.setHasMore(((EventsListAsyncTaskLoader) loader).hasMore());
            }
            adapter.swapData(data);

            // The end state is cleared and rechecked after the swap. This lets a short list that
            // now fits on screen trigger the end callbacks without scrolling.
            if(loadMoreListener != null){
                loadMoreListener.resetAtEnd();
                loadMoreListener.checkHasReachedEnd();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Object>> loader) {
            swipeRefreshLayout.setRefreshing(false);
            // Clearing the field stops onLoadMore from paging a reset loader.
            BaseEventListFragment.this.loader = null;
        }
    }

    /**
     * Loads the oid column of events whose is_downloaded column is 1.
     */
    class DownloadedEventsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getContext(),
                    AppContentProvider.getEventsUri(), new String[]{"oid"}, "is_downloaded = ?", new String[]{"1"}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor yields an empty set, and duplicate oids collapse into one
            // entry.
            Set<String > downloadedEventOids = new HashSet<String>();
            if(data != null && data.moveToFirst()){
                do{
                    downloadedEventOids.add(data.getString(data.getColumnIndex("oid")));
                }while(data.moveToNext());
            }

            // The adapter uses this set to tell downloaded rows from others, which decides open
            // versus download in openEvent.
            adapter.swapDownloadedEvent(downloadedEventOids);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

}
