/*
 * Triggers paging from a sectioned list adapter when the last data row is drawn. Each time the
 * final row is bound, any pending callback on the handler is dropped and a new runnable is posted
 * after `delay` milliseconds. When it runs, the runnable asks a PagedModel with more data to
 * broadcast a page load; otherwise, for a PagedModel, it sets the delay to 100 and broadcasts the
 * page end.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

public class LoadingListAdapter extends SectionedListDataSourceAdapter {
    private static final String TAG = LoadingListAdapter.class.getSimpleName();
    /**
     * Created on the constructing thread's looper, so the posted runnable runs on that thread,
     * normally the UI thread.
     */
    private Handler handler = new Handler();
    private int delay = 0;

    public LoadingListAdapter(final Context context, final ADataSourceAdapter dataAdapter, final ISectionedModel model, final int headerResID, final int headerTitleViewID) {
        super(context, dataAdapter, model, headerResID, headerTitleViewID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == super.getCount() - 1) {
            // Clears earlier posts so that binding the last row many times in a row, as while
            // scrolling, collapses into a single broadcast.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hasMore is true only for a PagedModel, so this cast cannot fail.
                    if (hasMore()) {
                        ((PagedListLoader.PagedModel) getModel()).broadcastPageLoad();
                    } else if (getModel() instanceof PagedListLoader.PagedModel) {
                        // once the end is reached, later end broadcasts are delayed
                        delay = 100;
                        ((PagedListLoader.PagedModel) getModel()).broadcastPageEnd();
                    }
                }
            }, delay);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions at or past the parent's count are reported disabled instead of being passed to
        // the parent.
        return position < super.getCount() && super.isEnabled(position);
    }

    private boolean hasMore() {
        Model<?> model = (Model<?>) getModel();
        // Models that are not paged always report no more data; the runnable checks their type
        // before casting.
        return (model instanceof PagedListLoader.PagedModel) && model.hasMore();
    }
}
