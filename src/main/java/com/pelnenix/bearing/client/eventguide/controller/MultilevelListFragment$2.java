package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.model.Bookmark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads whether the tapped row's entity is bookmarked now and puts that into the row, so the list
 * shows the bookmark set or cleared on the detail page.
 */
class MultilevelListFragment$2 extends AsyncTask<String, Void, Boolean> {
    final MultilevelListFragment fragment;
    final Object item;

    MultilevelListFragment$2(MultilevelListFragment fragment, Object item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(String... entityOids) {
        return Bookmark.isBookmark(fragment.adapterFetcher.getTableName(), entityOids[0]);
    }

    @Override
    protected void onPostExecute(Boolean isBookmark) {
        JSONObject row = (JSONObject) item;
        // Rows without the key have no bookmark button; the value follows BookmarkHelper: true or
        // JSONObject.NULL.
        if (!row.has("favoriteOid") || fragment.getView() == null) {
            return;
        }
        try {
            row.put("favoriteOid", isBookmark ? Boolean.TRUE : JSONObject.NULL);
        } catch (JSONException ignored) {
        }
        ListAdapter adapter = fragment.getListAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
