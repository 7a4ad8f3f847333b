/*
 * Forwards every data and view call to the wrapped adapter and relays its change and invalidation
 * events to this wrapper's observers. As a result, a list bound to the wrapper stays in step with
 * the wrapped data.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter that shows another adapter's rows: every call goes to the wrapped adapter, and its
 * data changes are passed on to this adapter's observers.
 */
public class AdapterWrapper extends BaseAdapter {
    private final BaseAdapter wrappedAdapter;

    public AdapterWrapper(BaseAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // With null nothing is registered; every getter below dereferences the adapter, so they
        // need a non-null one.
        if (wrappedAdapter != null) {
            // Without this relay, a list bound to the wrapper would not redraw when the wrapped
            // data changes.
            wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }
    }

    public BaseAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrappedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrappedAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        // View types also come from the wrapped adapter, so recycled views match what its getView
        // expects.
        return wrappedAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrappedAdapter.isEnabled(position);
    }
}
