/*
 * Adds a loading row after a sectioned list while the paged model reports more data or no model is
 * set. getCount adds the row, getItemViewType marks it ITEM_VIEW_TYPE_IGNORE so it is not
 * recycled, and getView inflates the loading layout for it. Binding the last real row asks the
 * PagedModel to broadcast a page load. getItem and isEnabled treat the extra row as null and
 * disabled.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * This ListAdapter provides an "end of list" view that triggers the next page of data to be fetched
 * if more data exists.
 *
 * @deprecated Use LoadingListAdapter instead.
 */
@Deprecated
public class PagedListAdapter extends SectionedListDataSourceAdapter {

    private static final String TAG = PagedListAdapter.class.getSimpleName();

    public PagedListAdapter(final Context context, final ADataSourceAdapter dataSourceAdapter, ISectionedModel model, int headerResID, int headerTextID) {
        super(context, dataSourceAdapter, model, headerResID, headerTextID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int viewType = getItemViewType(position);
        // With 10 rows from the parent and more data, getCount is 11; position 10 has the ignored
        // type and gets the pending view, while rows 0 to 9 go to the parent. Position 9 also
        // triggers a page load.
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE || (!isLoading() && !hasMore())) {
            checkAndLoadNextPage(position);
            view = super.getView(position, convertView, parent);
        } else {
            view = getPendingView(parent);
        }

        return view;
    }

    private void checkAndLoadNextPage(int position) {
        // hasMore implies a PagedModel, so the cast holds; every rebinding of the last row
        // broadcasts again.
        if (hasMore() && position == super.getCount() - 1) {
            ((PagedListLoader.PagedModel) getModel()).broadcastPageLoad();
        }
    }

    private View getPendingView(ViewGroup parent) {
        View loadingProfileView = null;
        Context context = parent.getContext();
        // A parent without a context yields a null view.
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attach set to false applies its layout params without adding
            // the view, since the list adds it.
            loadingProfileView = inflater.inflate(R.layout.list_item_loading, parent, false);
        }
        return loadingProfileView;
    }

    @Override
    public Object getItem(int position) {
        final int count = super.getCount();
        // The extra loading position returns null instead of reaching the parent with an
        // out-of-range index.
        return position >= count ? null : super.getItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (position < super.getCount() && super.isEnabled(position));
    }

    @Override
    public int getItemViewType(int position) {
        // the extra loading row after the data gets an ignored view type so it is never recycled
        return ((isLoading() || hasMore()) && position == (super.getCount())) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model<?> model = (Model<?>) getModel();
        return (model instanceof PagedListLoader.PagedModel) && model.hasMore();
    }

    private boolean isLoading() {
        Model<?> model = (Model<?>) getModel();
        // A null model counts as loading, so the loading row shows before a model is set.
        return (model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload);
    }

    @Override
    public int getCount() {
        // This allows the loading_view to be placed into the last item position of the list when there is more data
        return (getModel() == null || hasMore()) ? super.getCount() + 1 : super.getCount();
    }
}
