package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;

/**
 * Implements the ADataSourceAdapter functions for JSONList's, also adds in a loading view if there's more data.
 */
public class JSONListWithPendingViewAdapter extends JSONListAdapter {

	/**
	 * Construct this object as well as setting the views variable so each item is bound to the UI.
	 * @param context of the list
	 * @param model for the list
	 * @param layoutResource the resource of each item in the list.
	 * @param from key for the json object (row)
	 * @param to TextView that the from key will be mapped to
	 * @param fileBinder the object the knows where the image is if it's a local image
	 */
	public JSONListWithPendingViewAdapter(Context context, Model<JSONArray> model,
			int layoutResource, String[] from, int[] to, ImageBinder fileBinder)
			throws RuntimeException {
		super(context, model, layoutResource, from, to, fileBinder);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Real rows fall through to the JSON binding; only the trailing pending row gets the
	    // loading view.
	    if (getItemViewType(position) != -1 || !(isLoading() || hasMore())) {
	        return super.getView(position, convertView, parent);
	    }
	    return getPendingView(parent);
	}

	private View getPendingView(ViewGroup parent) {
	    Context ctx = parent.getContext();
	    return ctx != null ? ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_item_loading, parent, false) : null;
	}

	@Override
	public Object getItem(int position) {
		// The pending row is past the model's count and maps to no item.
		return position >= super.getCount() ? null : super.getItem(position);
	}

	@Override
	public boolean isEnabled(int position) {
	    return position >= super.getCount() ? false : super.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
	    return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Confusion:  It is intentional to avoid getting actual view type for the last count+1 record.
	    if((isLoading() || hasMore()) && position == super.getCount()) {
	    	// -1 is the ignore type, so the pending view is never recycled as a data row.
	    	return -1;
	    } else {
	    	return super.getItemViewType(position);
	    }
	}

	@Override
	public int getViewTypeCount() {
	    return super.getViewTypeCount()+1;
	}

	private boolean hasMore() {
		Model<?> model = this.getModel();
		return model != null && model.hasMore(); 
	}

	private boolean isLoading() {
		Model<?> model = this.getModel();
		// A null model counts as loading, so a pending row is shown until a model is set.
		return model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload;
	}

	@Override
	public int getCount() {
		// Confusion:  It is intentional to get one greater than the actual count.
		return isLoading() || hasMore() ? super.getCount()+1 : super.getCount();
	}
	
}
