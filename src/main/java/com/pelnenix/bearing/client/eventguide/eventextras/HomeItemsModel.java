/*
 * Navigation section for the event's home entry. It is titled with the event name and never loads
 * child items. Its header view shows that title next to a house icon tinted with the icon label
 * color. The icon's resource id comes from a JSON row built by getHomeButtonItem, with a fallback
 * to the house drawable.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

class HomeItemsModel extends NavigationItemsModel {

    private String homeButtonTitle;

    HomeItemsModel(final Resources resources, final Event event) {
        super(resources, event);
        // event must be non-null. The name is captured once, so a later rename does not change the
        // title.
        homeButtonTitle = event.getName();
    }

    @Override
    public String getSectionTitle() {
        return homeButtonTitle;
    }

    @Override
    protected Builder loadWithMore() {
        // The null builder and the empty asyncLoadWithMore below together keep this section with
        // no child rows.
        return null;
    }

    @Override
    void asyncLoadWithMore() {
        //Block from loading anything for this model
    }

    JSONObject getHomeButtonItem() {
        return new NavigationItemsModel.Builder()
                .buildListItem(homeButtonTitle, R.drawable.house_icon, "nx://home", false);
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater layoutInflater, View view, ViewGroup parent, ColorSetter colorSetter, boolean isViewExpanded) {
        // A recycled view is reused as is. Inflating with attachToRoot false leaves adding the
        // view to the parent list.
        if (view == null) {
            view = layoutInflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }

        // The title view is cast and used without a null check, so the header layout must contain
        // list_header_title.
        StyledTextView title = (StyledTextView) view.findViewById(R.id.list_header_title);
        title.setText(getSectionTitle());
        ImageView icon = (ImageView) view.findViewById(R.id.list_header_icon);
        if (icon != null) {
            JSONObject item = getHomeButtonItem();
            Drawable drawable;
            try {
                // Reads the "res_id" stored by buildListItem. If that key cannot be read as an
                // int, the house icon is loaded directly instead.
                drawable = getResources().getDrawable(item.getInt("res_id"));
            } catch (JSONException e) {
                drawable = getResources().getDrawable(R.drawable.house_icon);
            }

            // The drawable is tinted before it is set on the icon, so the icon shows the label
            // color.
            colorSetter.tintWithIconLabelColor(drawable);
            icon.setImageDrawable(drawable);
        }
        return view;
    }
}
