package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * This is an abstract class that is a layer on top of the ADataSourceAdapter that that puts a
 * loading view in the list.  This is used when new data arrives so users know that more data is coming.
 * 
 *
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Only the extra trailing pending row is built here; every real row returns null and must
	    // be supplied by a subclass override.
	    if (getItemViewType(position) != -1 || !(isLoading() || hasMore())) {
	    	return null;
	    }
	    return getPendingView(parent);
	}

	private View getPendingView(ViewGroup parent) {
	    Context ctx = parent.getContext();
	    // Returns null when the parent has no context rather than inflating.
	    return ctx != null ? ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_item_loading, parent, false) : null;
	}

	@Override
	public Object getItem(int position) {
		// The trailing pending row has no item, so positions at or past the real count yield null.
		return position >= super.getCount() ? null : super.getItem(position);
	}

	@Override
	public boolean isEnabled(int position) {
	    return position >= super.getCount() ? false : super.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
	    // False because the pending row is disabled, so ListView must ask isEnabled per position.
	    return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Confusion:  It is intentional to avoid getting actual view type for the last count+1 record.
	    if((isLoading() || hasMore()) && position == super.getCount()) {
	    	// -1 is AdapterView's ignore type, so the pending row is never recycled into a real
	    	// row.
	    	return -1;
	    } else {
	    	return super.getItemViewType(position);
	    }
	}

	@Override
	public int getViewTypeCount() {
	    // One type is added for the pending row.
	    return super.getViewTypeCount()+1;
	}

	private boolean hasMore() {
		Model<?> model = this.getModel();
		return model != null && model.hasMore(); 
	}

	protected boolean isLoading() {
		Model<?> model = this.getModel();
		// A missing model counts as loading, so the pending row shows until a model is set.
		return model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload;
	}

	@Override
	public int getCount() {
		// Confusion:  It is intentional to get one greater than the actual count.
		return isLoading() || hasMore() ? super.getCount()+1 : super.getCount();
	}
	
}
