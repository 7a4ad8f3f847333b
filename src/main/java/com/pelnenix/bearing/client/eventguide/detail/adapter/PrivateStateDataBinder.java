/*
 * A fixed one-row binder. The layout carries all of the content, so binding has nothing to fill in
 * and the count never changes.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * One row telling that the attendee's profile is private, shown in place of the profile sections.
 */
public class PrivateStateDataBinder extends RecyclerViewDataBinder<PrivateStateDataBinder.ViewHolder> {

    public PrivateStateDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        super(dataBindAdapter);
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_private_state, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Nothing to bind: the view is static, so a recycled holder needs no reset.
     */
    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // Always one, so adding this binder adds exactly one row to the adapter.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds no view references, since no child view is ever changed.
         */
        ViewHolder(View view) {
            super(view);
        }
    }
}
