/*
 * An observable model for one expandable list section that holds its rows as a JSON array. A
 * subclass builds the rows in loadWithMore, which asyncLoadWithMore runs off the main thread, and
 * the subclass also supplies the section header view. finishLoading then stores the Builder's
 * array and tells observers, which read the rows back through getCount and getItem. The nested
 * Builder collects row objects that carry a title, an optional "nxurl" and a drawable "res_id".
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model class encapsulates data required to display a list section
 * and its header item.
 */
public abstract class NavigationItemsModel extends Observable
{
    private static final String TAG = NavigationItemsModel.class.getSimpleName();

    private Resources resources;
    private Event event;
    /**
     * Stays null until a non-null Builder reaches finishLoading, and until then the section
     * reports no rows.
     */
    private JSONArray data;

    // Subclasses supply the list items and the section header view
    abstract protected Builder loadWithMore();
    public abstract int getHeaderViewLayoutRes();
    public abstract View bindHeaderView(
            LayoutInflater inflater,
            View convertView,
            ViewGroup parent,
            ColorSetter colorSetter,
            boolean shouldExpand
    );

    protected Event getEvent()
    {
        return event;
    }

    protected Resources getResources()
    {
        return resources;
    }

    public NavigationItemsModel(Resources resources, Event event)
    {
        super();
        this.resources = resources;
        this.event = event;
    }

    /**
     * loadWithMore runs on an AsyncTask worker thread, so it must not touch views, while
     * onPostExecute hands the result to finishLoading on the main thread.
     */
    void asyncLoadWithMore() {
        final NavigationItemsModel model = this;
        
        new AsyncTask<Void, Void, Builder>()
        {
            @Override
            protected Builder doInBackground(final Void... x)
            {
                return model.loadWithMore();
            }

            @Override
            protected void onPostExecute(final Builder builder)
            {
                model.finishLoading(builder);
            }

        }.execute();
    }

    /**
     * A null builder keeps the previous rows and sends no notification. setChanged must come
     * first, because java.util.Observable skips notifyObservers unless the changed flag is set.
     */
    protected void finishLoading(Builder builder)
    {
        if (builder != null)
        {
            data = builder.build();
            setChanged();
            notifyObservers();
        }
    }

    // Default no-op hooks that subclasses may override
    public void onExpanded() {}
    public void onCollapsed() {}
    public boolean getExpandedState() { return true; }
    public void onStop() {}

    public void setEvent(Event event) {
        this.event = event;
    }

    public int getCount()
    {
        // Returns zero before the first load finishes.
        return (data != null ? data.length() : 0);
    }

    public JSONObject getItem(int position)
    {
        if (data != null)
        {
            try
            {
                // getJSONObject throws for an out-of-range position or a non-object entry, and
                // that is logged and turned into a null row.
                return data.getJSONObject(position);
            }
            catch (JSONException e)
            {
                CCLogger.error(getClass(), "getItem", "encountered exception " + e.getMessage());
            }
        }
        return null;
    }

    // By default the title is null.
    public String getSectionTitle() {
        return null;
    }

    /**
     * Accumulates rows in the order they are created.
     */
    static class Builder
    {
        JSONArray data;

        Builder()
        {
            data = new JSONArray();
        }

        /**
         * "nxurl" is only set when the given string is non-empty, after being passed through
         * CompassUriBuilder.encodedPath. When add is false the object is returned without being
         * stored, so callers can build a standalone row.
         */
        protected JSONObject createListItem(String title, String nxurl, boolean add)
        {
            JSONObject jsonItem = new JSONObject();

            try
            {
                jsonItem.put("title", title);

                if (!TextUtils.isEmpty(nxurl))
                {
                    CompassUriBuilder builder = new CompassUriBuilder();
                    builder.encodedPath(nxurl);
                    jsonItem.put("nxurl", builder.toString());
                }
            }
            catch (JSONException e)
            {
                CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }

            if (add)
            {
                // The array keeps this same object, so keys that buildListItem puts afterwards,
                // such as "res_id", still show up in the built array.
                data.put(jsonItem);
            }

            return jsonItem;
        }

        /**
         * Adds a list item carrying a drawable resource id.
         */
        void buildListItem(final String title, final int drawableResId, final String nxurl)
        {
            buildListItem(title, drawableResId, nxurl, true);
        }

        JSONObject buildListItem(final String title, final int drawableResId, final String nxurl, final boolean add)
        {
            JSONObject jsonItem = createListItem(title, nxurl, add);
            try
            {
                // Added after createListItem, so each row from this method carries title, res_id
                // and, for a non-empty URL, nxurl.
                jsonItem.put("res_id", drawableResId);
            }
            catch (JSONException e)
            {
                CCLogger.error(NavigationItemsModel.TAG, "buildListItem", "encountered exception " + e.getMessage());
            }

            return jsonItem;
        }

        /**
         * Returns the live array rather than a copy, so rows created after build also appear in
         * it.
         */
        public JSONArray build()
        {
            return data;
        }
    }
}
