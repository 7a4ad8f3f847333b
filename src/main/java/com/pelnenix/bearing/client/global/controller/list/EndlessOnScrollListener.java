package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * It allows you to monitor the activity of a RecyclerView.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener
{

    /**
     * Item count seen when the last load finished; a change means new data arrived.
     */
    private int previousTotal = 0;
    /**
     * Starts true so no load fires until the first count change is seen.
     */
    private boolean loading = true;
    private boolean atEnd = false;
    private LinearLayoutManager linearLayoutManager;

    public EndlessOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    /**
     * Use after the data is replaced, so the next count change rearms loading.
     */
    public void resetLoadingState() {
        this.previousTotal = 0;
        this.loading = true;
    }

    /**
     * A method that can be overridden to do something when the user reaches the end.
     */
    public void onReachEnd() {
    }

    /**
     * A method that can be overridden to do something if the user was at the end and now has scrolled up.
     */
    public void onLeaveEnd() {
    }

    /**
     * Resets the end state so it can call onReachEnd() again.
     */
    public void resetAtEnd() {
        this.atEnd = false;
    }


    public void checkHasReachedEnd() {
        int totalItemCount = linearLayoutManager.getItemCount();
        int lastVisibleItemPosition = 0;
        // findLastCompletelyVisibleItemPosition returns a negative value when nothing is fully
        // visible; clamp it to 0.
        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() < 0) {
            lastVisibleItemPosition = 0;
        } else {
            lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        }
        // The end is reached when the last fully visible item is the last one, e.g. position 9 of
        // 10 items; atEnd makes each callback fire once per crossing.
        if (!atEnd && (lastVisibleItemPosition + 1) == totalItemCount) {
            onReachEnd();
            atEnd = true;
        } else if (atEnd && lastVisibleItemPosition <= totalItemCount - 2) {
            onLeaveEnd();
            atEnd = false;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = linearLayoutManager.getItemCount();
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        if (loading && (totalItemCount != previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Load more when five or fewer items remain below the visible ones, e.g. 30 total, 10
        // visible, first at 15: 20 <= 20.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            // End has been reached
            onLoadMore();

            // Blocks further loads until the item count changes.
            loading = true;
        }
        checkHasReachedEnd();
    }

    public abstract void onLoadMore();
}
