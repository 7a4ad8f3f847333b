/*
 * Configures the shared event list fragment for past events. The first-page URL always carries
 * window=past; with a non-empty query it also carries hidden=true and the search term. The
 * empty-list content and the analytics context follow the same past-versus-search split.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class PastEventsListFragment extends BaseEventListFragment {

    protected String getFirstPageUrl() {
        Uri.Builder builder = getBaseEventDirectoryUrl();

        // Hidden events are requested only when a search query is present.
        if (!TextUtils.isEmpty(getQuery())) {
            builder.appendQueryParameter("hidden", "true");
            builder.appendQueryParameter("search", getQuery());
        }

        builder.appendQueryParameter("window", "past");

        return builder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader() {
        // The URL is computed once, when the loader is created.
        return new PastEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    protected int getLoaderId() {
        return R.id.cc_ed_past_loader;
    }

    @Override
    public void updateListEmptyViewContent() {
        emptyListViewHolder.setTitleText(
                getString(com.pelnenix.bearing.R.string.directory_past_events_empty_set)
        );
        emptyListViewHolder.setIconDrawableRes(R.drawable.past_events_empty);
        emptyListViewHolder.setActionButtonText(
                getString(com.pelnenix.bearing.R.string.directory_actions_empty_set_search)
        );
        // The empty-state button uses the base class's listener for expanding search.
        emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        // Metrics report the search context whenever a query is present, and the past context
        // otherwise.
        return !TextUtils.isEmpty(getQuery()) ?
                TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH :
                TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST;
    }
}
