/*
 * Keeps one observer that re-runs checkIfEmpty on full changes, inserts and removes. setAdapter
 * and swapAdapter move that observer from the old adapter to the new one before checking, so a
 * replaced adapter no longer toggles the views. checkIfEmpty then gives the list and the empty
 * view opposite visibilities, based on the current item count.
 */
package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty-state view in its place while its adapter has no rows. The
 * empty view is another view of the layout (usually {@code @android:id/empty}), handed over with
 * {@link #setEmptyView(View)}. Every change the adapter reports checks the state again, so an
 * adapter must notify its changes for the empty view to follow. With no adapter or no empty view
 * nothing is changed.
 */
public class EmptyRecyclerView extends RecyclerView {

    /**
     * Protected so that subclasses can reach it; a null value turns the switching off.
     */
    protected View emptyView;

    /**
     * Item moves and in-place item changes are not overridden, because they leave the item count
     * as it was; each callback that is overridden only runs the check again.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Read before super.setAdapter replaces it. Without this, the old adapter could not be
        // reached to unregister the observer and would keep calling checkIfEmpty.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Checks at once, because the observer hears only changes made after it is registered.
        checkIfEmpty();
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The same hand-over of the observer as in setAdapter, here around the swap.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    /**
     * Sets the view shown instead of the list while the adapter is empty, and applies the current
     * state to it at once. Null stops the switching; the list is then left visible.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (emptyView != null) {
            setupOtherEmptyStateView(emptyView);
        } else {
            // With no empty view, the list is made visible in case a previous empty view had
            // hidden it.
            setVisibility(VISIBLE);
        }
        // Checks now, so the new empty view matches the current item count without waiting for a
        // change.
        checkIfEmpty();
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * Called from setEmptyView with the new empty view, for subclasses that look up or prepare
     * parts of it.
     */
    protected void setupOtherEmptyStateView(View emptyView) {
    }

    /**
     * Shows the empty view and hides the list when the adapter has no rows, and the other way
     * round when it has some.
     */
    protected void checkIfEmpty() {
        Adapter adapter = getAdapter();
        if (emptyView != null && adapter != null) {
            // For example, an adapter with 0 items shows the empty view and sets the list to GONE,
            // so the list takes no space; 3 items do the reverse.
            boolean empty = adapter.getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
