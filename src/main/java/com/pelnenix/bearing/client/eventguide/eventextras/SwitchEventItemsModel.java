/*
 * A header-only section whose single "back to events" item is built on demand instead of being
 * loaded. Its header shows the section title next to an icon taken from that item's "res_id".
 * Loading is switched off, so the inherited row data stays empty and the header is the only thing
 * this section shows.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the section header that switches back to the events list.
 */
class SwitchEventItemsModel extends NavigationItemsModel
{
    /**
     * Resolved once in the constructor, and used both as the section title and as the item's
     * title.
     */
    private String title;

    SwitchEventItemsModel(Resources resources, Event event)
    {
        super(resources, event);
        title = getResources().getString(R.string.settings_menu_back_to_events);
    }

    @Override
    public String getSectionTitle() {
        return title;
    }

    @Override
    protected NavigationItemsModel.Builder loadWithMore() {
        // Not used since switch event button is already built
        return null;
    }

    @Override
    void asyncLoadWithMore() {
        // Built without making a background task
    }

    JSONObject getSwitchEventButtonItem() {
        Builder builder = new Builder();
        JSONObject jsonItem = builder.buildListItem(title, com.pelnenix.appRlu4oSX2JZ.R.drawable.icon_switch_event, "nx://home", false);
        return jsonItem;
    }

    @Override
    public int getHeaderViewLayoutRes()
    {
        return com.pelnenix.appRlu4oSX2JZ.R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent, ColorSetter colorSetter, boolean expanded)
    {
        Drawable drawable;

        // A recycled header view is reused, and a new one is only inflated when the list has
        // nothing to recycle.
        if (convertView == null)
        {
            // Inflate the list layer
            convertView = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }

        // The cast assumes that the header layout's title view is a StyledTextView.
        StyledTextView headerTextView = ((StyledTextView)convertView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.list_header_title));
        headerTextView.setText(getSectionTitle());
        ImageView headerIcon = (ImageView)convertView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.list_header_icon);

        // The icon is optional, so layouts without it just show the title.
        if (headerIcon != null)
        {
            JSONObject data = getSwitchEventButtonItem();
            try
            {
                drawable = this.getResources().getDrawable(data.getInt("res_id"));
            }
            catch(JSONException e)
            {
               // Reached when "res_id" is missing from the item, and it falls back to the same
               // switch-event drawable that the item normally carries.
               drawable = this.getResources().getDrawable(com.pelnenix.appRlu4oSX2JZ.R.drawable.icon_switch_event);
            }

            // Tinting happens before the drawable is attached, so the icon shows the label colour
            // at once.
            colorSetter.tintWithIconLabelColor(drawable);
            headerIcon.setImageDrawable(drawable);
        }

        return convertView;
    }
}
