/*
 * Abstract section of a RecyclerViewDataBindAdapter, typed by its ViewHolder. The adapter calls
 * newViewHolder, bindViewHolder and getItemCount, and the binder keeps the adapter only to pass
 * its change notices back.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One section of a {@link RecyclerViewDataBindAdapter}: it owns a run of consecutive rows, creates
 * their view holders and binds them. Positions passed to a binder are local, 0 being its first row.
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {

    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    /**
     * Called for each new holder of this binder's view type. RecyclerView then reuses that holder
     * for any of this binder's rows.
     */
    public abstract T newViewHolder(ViewGroup parent);

    /**
     * @param position the row within this binder, from 0 to {@link #getItemCount()} - 1
     */
    public abstract void bindViewHolder(T holder, int position);

    /**
     * The number of rows this binder contributes; it may be 0.
     */
    public abstract int getItemCount();

    /**
     * Tells the adapter that this binder's rows changed, including their count.
     */
    public void notifyBinderDataSetChanged() {
        // A binder made with a null adapter drops the notice instead of throwing a
        // NullPointerException.
        if (dataBindAdapter != null) {
            dataBindAdapter.notifyBinderDataSetChanged(this);
        }
    }
}
