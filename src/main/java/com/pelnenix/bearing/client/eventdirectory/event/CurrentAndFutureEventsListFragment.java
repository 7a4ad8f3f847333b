/*
 * Builds the request URL for the current and upcoming events list and hands it to a
 * CurrentAndFutureEventsListAsyncTaskLoader. It also supplies the loader id, the empty-list
 * content and the metrics context. When a query is set, it changes both the URL and the metrics
 * context.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class CurrentAndFutureEventsListFragment extends BaseEventListFragment {

	protected String getFirstPageUrl() {
		Uri.Builder builder = getBaseEventDirectoryUrl();
		// The hidden and search parameters are added only for a non-empty query; the loader reads
		// "search" back from this URL into its searchTerm, which lets it query the server even in
		// the enhanced directory.
		if (!TextUtils.isEmpty(getQuery())) {
			builder.appendQueryParameter("hidden", "true");
			builder.appendQueryParameter("search", getQuery());
		}
		// The window parameter is appended in every case, after any search parameters.
		builder.appendQueryParameter("window", "current");
		return builder.toString();
	}

	@Override
	protected Loader<List<Object>> createLoader() {
		return new CurrentAndFutureEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
	}

	@Override
	protected int getLoaderId() {
		return R.id.cc_ed_current_and_future_loader;
	}

	@Override
	public void updateListEmptyViewContent() {
		// The empty view offers a search action whose listener comes from the base fragment.
		emptyListViewHolder.setTitleText(getString(com.pelnenix.bearing.R.string.directory_current_upcoming_events_welcome_title));
		emptyListViewHolder.setDescriptionText(getString(com.pelnenix.bearing.R.string.directory_current_upcoming_events_empty_set));
		emptyListViewHolder.setIconDrawableRes(R.drawable.current_upcoming_events_empty);
		emptyListViewHolder.setActionButtonText(getString(com.pelnenix.bearing.R.string.directory_actions_empty_set_search));
		emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
	}

    @Override
    public TrackedParameterContext getMetricContext() {
        // A non-empty query reports the search context; otherwise it reports the
        // current-and-future context.
        return !TextUtils.isEmpty(getQuery()) ? TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH :
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE;
    }
}
