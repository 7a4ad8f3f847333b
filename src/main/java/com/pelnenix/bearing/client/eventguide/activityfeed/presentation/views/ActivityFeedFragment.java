/*
 * Shows the shared ActivityFeedModel's posts in a RecyclerView through ActivityFeedAdapter, and
 * listens to the model as a delegate to drive the refresh spinner and the empty view. A scroll
 * listener, attached in onStart and removed in onStop, asks for the next page. Pull to refresh
 * replaces that listener and reloads the first page. post() checks access before opening the new
 * post screen, and onActivityResult passes the post returned by the detail screen back to the
 * adapter. The model outlives this fragment, so onDestroyView unregisters both the adapter and the
 * fragment from it.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The "All Activity" page of the activity feed: the event's posts from ActivityFeedModel, newest
 * first, with pull to refresh and the next page fetched when the end of the list is reached. The
 * tabs' post button opens the new post screen from here.
 */
public class ActivityFeedFragment extends RecyclerFragment implements ActivityFeedPostHandler, IModelDelegate {

    private static final String TAG = ActivityFeedFragment.class.getSimpleName();

    /**
     * Request code of the post detail screen, started by ActivityFeedViewHolder; its result
     * carries the updated post as the "feed_item" extra.
     */
    private static final int POST_DETAIL_REQUEST = 4632;

    /**
     * The app-wide model instance. It keeps its posts when this view is destroyed and recreated.
     */
    private ActivityFeedModel model;
    private ActivityFeedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private RecyclerView.OnScrollListener loadMoreListener;

    @Override
    protected int getContentId() {
        return R.layout.activity_feed_list_layout;
    }

    /**
     * The posts come from the server, not from a content uri.
     */
    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The fragment listens before the adapter exists, because creating the adapter starts the
        // first load.
        model = ActivityFeedModel.getInstance();
        model.addDelegate(this);
        adapter = new ActivityFeedAdapter(model, getActivity());
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty state is configured once here with the feed's icon and texts and no action
        // button. updateEmptyView only toggles its visibility.
        emptyView = view.findViewById(android.R.id.empty);
        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.activityfeed);
        emptyListViewHolder.setTitleText(getResources().getString(R.string.activity_feed_all_activity_empty_set_title));
        emptyListViewHolder.setDescriptionText(getResources().getString(R.string.activity_feed_all_activity_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The first page may already be on its way.
        if (model.isLoading()) {
            // The spinner shows when a load started before this view existed, because
            // modelDidStartLoad could not reach it then.
            swipeRefreshLayout.setRefreshing(true);
        } else {
            updateEmptyView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh listener is added each time the fragment starts. onStop removes it, so no
        // next-page load is requested while the fragment is stopped.
        loadMoreListener = newLoadMoreListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
            loadMoreListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (model != null) {
            if (adapter != null) {
                // The adapter is unregistered too, or the shared model would keep calling this
                // destroyed view's adapter and fragment.
                model.removeDelegate(adapter);
            }
            model.removeDelegate(this);
        }
        // With these fields null, delegate callbacks that arrive after the view is gone skip their
        // view work through the null checks.
        swipeRefreshLayout = null;
        emptyView = null;
    }

    private RecyclerView.OnScrollListener newLoadMoreListener() {
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore() {
                // This check avoids a request that loadWithMore would ignore anyway when there is
                // no next page.
                if (model != null && model.hasMore()) {
                    model.loadWithMore(true);
                }
            }
        };
    }

    /**
     * Fetches the first page again; the end-of-list listener starts over with the new list.
     */
    private void refresh() {
        // The listener is replaced only while one is attached, between onStart and onStop, so a
        // refresh cannot attach one while the fragment is stopped.
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
            loadMoreListener = newLoadMoreListener();
            getRecyclerView().addOnScrollListener(loadMoreListener);
        }
        model.loadWithMore(false);
    }

    /**
     * Opens the new post screen. A user who is logged out, blocked or not invited is shown the
     * access dialog instead.
     */
    @Override
    public void post() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // An AccessHandler fragment found under the tag "access_handler" decides whether the user
        // may post.
        AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
        if (accessHandler != null) {
            // A true result means the handler has dealt with the user itself, so no post screen is
            // opened.
            if (accessHandler.handleAccess(SyncableAction.SHARE_TO_COMPASS_ITEM, null, null)) {
                return;
            }
        } else if (!AuthenticationHelper.isAuthenticated()) {
            try {
                AuthenticationHelper.redirectToLoginPage(activity, "nx://eventCompass");
            } catch (Exception e) {
                CCLogger.error(TAG, "post", "Unable to open the login page", e);
            }
            return;
        }

        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://socialpost");
        // IntentBuilder may give no intent for the URL, and then nothing opens.
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, uriBuilder.toString());
        if (intent != null) {
            // The extra records for tracking that the post was started from the activity feed.
            intent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_ACTIVITY_FEED.toString());
            startActivity(intent);
        }
    }

    /**
     * The post detail screen hands back the post with its new counts, likes and flags, or marked
     * removed; the list shows the change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the post detail screen that came back OK with data is used, and only
        // while the adapter exists.
        if (requestCode == POST_DETAIL_REQUEST && resultCode == Activity.RESULT_OK && data != null && adapter != null) {
            FeedItem feedItem = data.getParcelableExtra("feed_item");
            if (feedItem != null) {
                adapter.updateItem(feedItem);
                updateEmptyView();
            }
        }
    }

    @Override
    public void modelDidStartLoad(IModel iModel) {
        // Pull to refresh shows its own spinner; a first load shows it too.
        if (swipeRefreshLayout != null && model.getCount() == 0) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void modelDidFinishLoad(IModel iModel) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        updateEmptyView();
    }

    @Override
    public void modelDidCancelLoad(IModel iModel) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        updateEmptyView();
    }

    /**
     * The empty state shows when no post is loaded and no load is running.
     */
    private void updateEmptyView() {
        if (emptyView == null || model == null) {
            return;
        }
        // For example, 0 posts while the state is loading hides the empty view, and 0 posts after
        // a failed load shows it.
        boolean empty = model.getCount() == 0 && model.getState() != Model.ModelState.loading;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
