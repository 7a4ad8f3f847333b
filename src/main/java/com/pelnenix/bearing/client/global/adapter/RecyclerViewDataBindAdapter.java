/*
 * Dispatches holder creation and binding to binders. The view type from getItemViewType picks the
 * binder that creates a holder, and binding converts the adapter position to that binder's local
 * position with getBinderPosition. notifyBinderItemChanged goes the other way, from a local
 * position to the adapter position through getPosition.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose rows come from several {@link RecyclerViewDataBinder}s. Each view
 * type belongs to one binder; subclasses decide how binders are held and map adapter positions to
 * a binder and its local position.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of the binder that owns the adapter position.
     */
    @Override
    public abstract int getItemViewType(int position);

    /**
     * The binder that owns the given view type.
     */
    protected abstract RecyclerViewDataBinder getDataBinder(int viewType);

    /**
     * Converts a binder's local position to an adapter position.
     */
    public abstract int getPosition(RecyclerViewDataBinder binder, int binderPosition);

    /**
     * Converts an adapter position to the local position within the binder that owns it.
     */
    protected abstract int getBinderPosition(int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getDataBinder must accept every value getItemViewType returns, since RecyclerView passes
        // those view types back here when it needs a new holder.
        return getDataBinder(viewType).newViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the binder, so it always goes to the binder that made it.
        getDataBinder(holder.getItemViewType()).bindViewHolder(holder, getBinderPosition(position));
    }

    /**
     * Refreshes one row of a binder, given by its local position.
     */
    public void notifyBinderItemChanged(RecyclerViewDataBinder binder, int binderPosition) {
        // Example: if the binders before this one hold 4 rows in total, local row 2 refreshes
        // adapter row 6.
        notifyItemChanged(getPosition(binder, binderPosition));
    }

    /**
     * A binder's item count may have changed, which shifts every later row, so all rows are
     * refreshed.
     */
    public void notifyBinderDataSetChanged(RecyclerViewDataBinder binder) {
        // The binder argument goes unused here.
        notifyDataSetChanged();
    }
}
