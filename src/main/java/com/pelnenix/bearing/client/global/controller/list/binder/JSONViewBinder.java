package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

public class JSONViewBinder
{

    /**
     * ViewHolder acts as a repository of references to the bound views for a specific rowView.
     */
    public static class ViewHolder
    {
        private LoadableImageView imageView;
        private TextView[] textViews;

        public void setImageView(LoadableImageView imageView)
        {
            this.imageView = imageView;
        }

        public LoadableImageView getImageView()
        {
            return imageView;
        }

    }


    private final String[] fromKeys;
    private int[] toResources;
    private final ImageBinder imageBinder;
    private final int layoutResource;

    private ILoadableHandler bitmapHandler;

    /**
     * Standard Constructor for those that are binding views to a row in this adapter.
     *
     * @param layoutResource the layout resource which is inflated to create the view for the row
     * @param fromKeys       the names of the visuals, in the json, we should bind to.
     * @param toResources    the ids of the view resources to bind the visuals to.
     * @param imageBinder    supplies the image view id and loadables for thumbnails; may be null.
     */
    public JSONViewBinder(int layoutResource, String[] fromKeys, int[] toResources, ImageBinder imageBinder) {
        this.layoutResource = layoutResource;
        this.fromKeys = fromKeys;
        this.toResources = toResources;
        this.imageBinder = imageBinder;
    }

    /**
     * Applies a String to the specified TextView and adjust its visibility. If the text is empty or
     * null, the text view is set to GONE, else the text is assigned to the text view and the text
     * view is set to Visible.
     *
     * @param v    A TextView to receive text.
     * @param text The text to apply
     */
    protected void applyStringToTextView(TextView v, String text)
    {
        if (!TextUtils.isEmpty(text)) {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public View bindView(LayoutInflater inflater, JSONObject jsonItem, View convertView,
                         ViewGroup viewGroup)
    {
        if (jsonItem != null) {
            JSONViewBinder.ViewHolder holder;

            // A recycled view with no tag was not built here, so it is inflated again rather than
            // cast to a holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(layoutResource, viewGroup, false);
                holder = bindViewHolder(convertView);
                if (convertView != null) {
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled views are reloaded in full, so every text view and the thumbnail are reset
            // for the new item and no stale data from an earlier row survives.
            loadView(holder, jsonItem);
            if (convertView != null) {
                convertView.setContentDescription(jsonItem.optString("title"));
            }
        }
        return convertView;
    }

    public void loadView(ViewHolder holder, JSONObject jsonItem)
    {
        if (holder != null && jsonItem != null) {
            if (holder.getImageView() != null) {
                loadThumbnail(holder.getImageView(), jsonItem);
            }
            // Relies on holder.textViews having one slot per key, as bindViewHolder builds it; a
            // holder from another binder with fewer keys would overflow here.
            for (int i = 0; i < fromKeys.length; i++) {
                String value = null;
                String key = fromKeys[i];
    
                // A JSON null yields GONE rather than optString's text "null"; a missing key gives
                // an empty string, which also hides the view.
                if (!jsonItem.isNull(key)) {
                    value = jsonItem.optString(key);
                }
    
                // A text view missing from the layout is null here and setVisibility would throw,
                // so every toResources id must exist in the inflated layout.
                applyStringToTextView(holder.textViews[i], value);
            }
        }
    }

    boolean isLoadable(JSONObject jo)
    {
        // An empty JSON object gives no loadable, so its thumbnail is hidden without asking the
        // image binder.
        return (jo != null && imageBinder != null && imageBinder.hasLoadableKeys() && jo.length() > 0);
    }

    protected ILoadable getLoadable(JSONObject jo)
    {
        return !isLoadable(jo) ?
               null :
               imageBinder.getLoadable(jo);
    }

    /**
     * Loads a thumbnail given a JSONObject item and the LoadableImageView on which to show the
     * thumbnail.
     * <p/>
     * <p>If item is loadable, this method obtains a loadable for the supplied JSONObject from the
     * image binder and assigns it to the specified LoadableImageView.</p>
     * <p/>
     * <p>If item is not loadable, this method sets the loadable to null. Additionally, the
     * loadableImageView visibility is set according to the following truth table:</p>
     * <p/>
     * <table><tr><td>Item Loadable</td><td>LoadableImageView Visibility</td></tr>
     * <tr><td>true</td><td>View.VISIBLE</td></tr>
     * <tr><td>false</td><td>View.INVISIBLE</td></tr></table>
     *
     * @param loadableImageView A LoadableImageView which can accept a loadable as a new thumbnail.
     * @param jsonItem          A JSONObject for which to create a loadable as a thumbnail.
     */
    protected void loadThumbnail(LoadableImageView loadableImageView, JSONObject jsonItem)
    {
        ILoadable item = getLoadable(jsonItem);
        // The loadable is always reassigned, including to null, so a recycled image view drops the
        // previous row's image.
        loadableImageView.setLoadable(item);
        if (item != null) {
            loadableImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same size whether or not there
            // is an image.
            loadableImageView.setVisibility(View.INVISIBLE);
        }
    }

    protected ViewHolder bindViewHolder(View v)
    {
        return bindViewHolder(v, new ViewHolder());
    }

    protected ViewHolder bindViewHolder(View v, ViewHolder holder)
    {
        if (imageBinder != null && imageBinder.getBoundResource() != -1) {
            holder.setImageView((LoadableImageView)v.findViewById(imageBinder.getBoundResource()));
            if (holder.getImageView() != null) {
                holder.getImageView().setBitmapHandler(getBitmapHandler());
            }
        }

        // toResources must be at least as long as fromKeys; index i pairs key i with view id i.
        holder.textViews = new TextView[fromKeys.length];
        for (int i = 0; i < fromKeys.length; i++) {
            // A missing id leaves a null entry, which loadView does not guard against.
            holder.textViews[i] = (TextView)v.findViewById(toResources[i]);
        }

        return holder;
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler)
    {
        this.bitmapHandler = bitmapHandler;
    }

    public ILoadableHandler getBitmapHandler()
    {
        return bitmapHandler;
    }
}
