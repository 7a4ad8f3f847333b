/*
 * Hosts the social wall grid for the opened event, reading posts from a content provider URI
 * through a CursorLoader sorted newest first. Network fetching is delegated to
 * FetchSocialWallDataIntentService. When that service sends the local "refreshed" broadcast, the
 * fragment restarts the loader and swaps the new cursor into the adapter. Whether the adapter
 * shows a load-more spinner depends on a stored next-page URL setting. Two scroll listeners are
 * attached from onStart to onStop: one toggles a back-to-top button and one requests further pages
 * near the end of the list.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.layoutmanager.AutoFitGridLayoutManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

public class SocialWallFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    SocialWallAdapter adapter;
    private RecyclerView.OnScrollListener loadMoreListener;
    private RecyclerView.OnScrollListener scrollToTopListener;
    private TextView backToTopButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver receiver;

    @Override
    protected int getContentId() {
        return R.layout.socialwall_layout;
    }

    @Override
    protected Uri getListUri() {
        // Rows are scoped to the event id from a new OpenedEvent and the "socialwall_items"
        // entity.
        return EventContentProvider.buildEntityUri(new OpenedEvent().getOid(), "socialwall_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Starts with no cursor, so before the first load the only row is the spinner.
        adapter = new SocialWallAdapter(null);
        //Until we get the first response with next page info, let's treat there is always new page
        adapter.setHasMore(true);
        getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int margin = parent.getResources().getDimensionPixelSize(R.dimen.social_wall_tile_margin);
                // Every tile gets the same margin on all four sides.
                outRect.set(margin, margin, margin, margin);
            }
        });
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyList = new EmptyListViewHolder(view);
        emptyList.setIconDrawableRes(R.drawable.sw_empty_state);
        emptyList.setTitleText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_social_wall_empty_set_title));
        emptyList.setDescriptionText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_social_wall_empty_set_body));

        initBackToTopButton(view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                refreshSocialWall();
            }
        };

        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // On a restore, the loader is resumed from stored data. On a fresh start, a network
        // refresh runs first and the loader starts only when the refreshed broadcast arrives.
        if (savedInstanceState != null) {
            getLoaderManager().initLoader(R.id.cc_socialwall_gallery_loader, null, this);
        } else {
            refreshSocialWall();
        }

        registerBroadcastReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop, so a restart does not stack duplicate
        // listeners.
        scrollToTopListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While scrolling, or with another layout manager, the button is hidden. It
                // appears only at rest away from the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int position = mgr.findFirstVisibleItemPosition();
                    if (position <= 0) {
                        showBackToTopButton(false);
                    } else {
                        showBackToTopButton(true);
                    }
                } else {
                    showBackToTopButton(false);
                }
            }
        };
        getRecyclerView().addOnScrollListener(scrollToTopListener);
        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);
    }

    private RecyclerView.OnScrollListener getNewEndlessOnScrollListener() {
        // The cast requires the layout manager to be a LinearLayoutManager, the same type the
        // back-to-top listener checks for.
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {

            @Override
            public void onLoadMore() {
                // No page request is made once the last page is known or after the fragment is
                // detached.
                if (adapter.hasMore()) {
                    if (getActivity() != null) {
                        FetchSocialWallDataIntentService.loadMoreSocialWall(getActivity());
                    }
                }
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        if(scrollToTopListener != null) {
            getRecyclerView().removeOnScrollListener(scrollToTopListener);
        }
        if(loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onViewCreated, so no broadcast reaches
        // a destroyed view.
        unregisterBroadcastReceiver();
    }

    @Override
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        final AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(context, getResources().getDimensionPixelSize(R.dimen.social_wall_tile_size));

        // The autofit GridLayoutManager uses a screen-dependent number of spans (columns).
        // Gallery items take one span each, while the Load More spinner spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isSpinner = adapter != null && adapter.getItemViewType(position) == R.layout.sw_load_more_spinner;
                // The spinner fills the whole row and posts take one column each. For example,
                // with 3 spans the spinner returns 3.
                return isSpinner ? layoutManager.getSpanCount() : 1;
            }
        });

        return layoutManager;
    }

    private void initBackToTopButton(View view) {
        backToTopButton = (TextView) view.findViewById(R.id.back_to_top_button);
        if (backToTopButton != null) {
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps straight to the first item without animating, then hides the button.
                    getRecyclerView().getLayoutManager().scrollToPosition(0);
                    showBackToTopButton(false);
                }
            });
        }
    }

    private void showBackToTopButton(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        // Visibility is set only when it actually changes.
        if (backToTopButton != null &&
                backToTopButton.getVisibility() != visibility) {
            backToTopButton.setVisibility(visibility);
        }
    }

    private void refreshSocialWall() {
        FetchSocialWallDataIntentService.refreshSocialWall(getActivity());
    }

    private void doneRefreshing() {

        // The old endless listener is replaced by a new instance, so any state it held from
        // earlier pages is dropped after a refresh.
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);
        // restartLoader is skipped when the fragment is no longer attached.
        if (isAdded()) {
            getLoaderManager().restartLoader(R.id.cc_socialwall_gallery_loader, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String DESKTOP_DATE_SQL_FORMAT = "%s DESC";
        // Produces "published DESC", so the newest posts come first.
        String order = String.format(DESKTOP_DATE_SQL_FORMAT, "published");
        return new CursorLoader(getContext(), getListUri(), null, null, null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (swipeRefreshLayout != null) {
            // Ends the pull-to-refresh spinner started in onRefresh.
            swipeRefreshLayout.setRefreshing(false);
        }
        String nextPageUrl = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
        if (adapter != null) {
            // hasMore is set before the cursor swap; an empty or missing next-page URL removes the
            // spinner row.
            adapter.setHasMore(!TextUtils.isEmpty(nextPageUrl));
            adapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void registerBroadcastReceiver() {
        // The null check prevents a second registration; unregister resets the field so a new view
        // can register again.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    doneRefreshing();
                }
            };
            // The service is expected to send this action once a refresh has been saved.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.socialwall.refreshed"));
        }
    }

    public void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
