/*
 * Shows JSON rows with two layouts. getItemViewType marks rows whose "highlight" value reads as
 * one or true, and getView inflates and tags the highlight layout for such rows before handing
 * every row to JSONListAdapter's binding. Reporting two view types lets the list recycle each
 * layout only for rows of its own kind.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSONListAdapter that draws highlighted rows (a "highlight" value of 1, "1" or true) with a
 * second layout.
 */
public class HighlightListAdapter extends JSONListAdapter {
    private static final int TYPE_PLAIN = 0;
    private static final int TYPE_HIGHLIGHT = 1;

    protected int highlightLayoutResource;

    public HighlightListAdapter(Context context, Model<JSONArray> model, int layoutResource, int highlightLayoutResource,
                                String[] from, int[] to, ImageBinder fileBinder) {
        super(context, model, layoutResource, from, to, fileBinder);
        this.highlightLayoutResource = highlightLayoutResource;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A row that is not a JSONObject is always plain.
        return isHighlighted(getItem(position)) ? TYPE_HIGHLIGHT : TYPE_PLAIN;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list recycles views by type, so only a new highlighted row needs the second layout;
        // the rest is bound as any JSON row.
        if ((convertView == null || convertView.getTag() == null) && getItemViewType(position) == TYPE_HIGHLIGHT) {
            convertView = getInflater().inflate(highlightLayoutResource, parent, false);
            convertView.setTag(bindViewHolder(convertView));
        }
        return super.getView(position, convertView, parent);
    }

    private static boolean isHighlighted(Object item) {
        if (!(item instanceof JSONObject)) {
            return false;
        }
        Object value = ((JSONObject) item).opt("highlight");
        // Several types are accepted because JSON parsing can give the number as an Integer or a
        // Long. For example, 1, "1" and true highlight a row, while 2, "true" or 1.0 do not.
        return Integer.valueOf(1).equals(value) || Long.valueOf(1).equals(value) || "1".equals(value) || Boolean.TRUE.equals(value);
    }
}
