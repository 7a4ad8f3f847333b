/*
 * Displays the diagnostic model's rows in a ListView using three layouts: ordinary items, section
 * headers and dividers. Each row's type comes from its item's type string. The same type picks the
 * layout when a view is inflated, so ListView recycles views only among rows of the same type.
 * Titles and subtitles are bound through a ViewHolder stored as the view's tag. Each item's own
 * enabled state decides whether it can be clicked and also sets the title color of ordinary rows.
 */
package com.pelnenix.bearing.client.debug.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Renders out the various rows for list items in the diagnostic fragment listview.
 */
public class DiagnosticToolsListAdapter extends ArrayAdapter<DiagnosticToolsListModel.DiagnosticToolsListItem> {

    private LayoutInflater inflater;

    public DiagnosticToolsListAdapter(Context context, DiagnosticToolsListModel diagnosticToolsListModel) {
        // Resource ID 0 is passed because getView inflates its own layouts. The model list itself
        // backs the adapter.
        super(context,0,diagnosticToolsListModel);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View v = null;
        ViewHolder holder = null;
        // Computed before the recycling check because both the layout choice and the color step
        // below depend on it.
        int type = getItemViewType(position);

        if (view == null) {
            //Determine which view to inflate. 0 will be the typical list item
            int layoutId = R.layout.diagnostic_tool_list_item;
            switch (type)
            {
                case 1:
                    //Section header
                    layoutId = R.layout.diagnostic_tool_list_item_section;
                    break;
                case 2:
                    //Divider item
                    layoutId = R.layout.diagnostic_tool_list_item_divider;
                    break;
            }

            // The parent is passed so the root's layout params are applied, but attachToRoot is
            // false because ListView adds the row itself.
            v = inflater.inflate(layoutId,parent,false);

            holder = new ViewHolder();
            holder.titleView = (TextView)v.findViewById(R.id.title);
            // A field is null when the inflated layout has no view with that ID; bindView skips
            // null views.
            holder.subtitleView = (TextView)v.findViewById(R.id.subtitle);
            v.setTag(holder);
        } else {
            //View is recyclable
            v = view;
            // Recycled views always come from a row of the same type, because the view-type
            // methods below tell ListView how to sort them.
            holder = (ViewHolder)v.getTag();
        }



       bindView(holder, position);

        //Only the main items get their title color updated. Disabled rows use the list_selector
        //color, enabled rows are black.
        if(type == 0)
        {
            if(!isEnabled(position))
            {
                // Disabled ordinary rows take the list_selector color; section and divider titles
                // keep their layout's color.
                holder.titleView.setTextColor(getContext().getResources().getColor(R.color.list_selector));
            }
            else
            {
                holder.titleView.setTextColor(Color.BLACK);
            }
        }


        return v;
    }

    @Override
    public int getItemViewType(int position)
    {
        DiagnosticToolsListModel.DiagnosticToolsListItem item = getItem(position);
        String type = item.getType();
        int typeId = 0;

        // Any type that is neither "section" nor "item", including "divider" and null, maps to 2.
        if("section".equals(type))
        {
            typeId = 1;
        }
        else if(!"item".equals(type))
        {
            typeId = 2;
        }


        return typeId;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover every value getItemViewType returns (0 to 2), since ListView keeps one
        // recycle pool per type.
        return 3; //The total types we render out. Item, Sections, Dividers
    }

    public void bindView(ViewHolder holder, int position)
    {
        DiagnosticToolsListModel.DiagnosticToolsListItem item = getItem(position);

        String title = item.getTitle();
        String subtitle = item.getSubtitle();

        TextView titleView = holder.titleView;
        TextView subtitleView = holder.subtitleView;

        if(titleView != null)
        {
            titleView.setText(title);
        }

        if(subtitleView != null)
        {
            if(TextUtils.isEmpty(subtitle))
            {
                // GONE rather than INVISIBLE, so a row with an empty or null subtitle takes no
                // space for it.
                subtitleView.setVisibility(View.GONE);
            }
            else
            {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isEnabled(int position)
    {
        DiagnosticToolsListModel.DiagnosticToolsListItem item = getItem(position);
        // Asked for every row, so the answer can change between redraws, for example while a big
        // sync is running.
        return item.isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView call isEnabled for each row rather than treat every row
        // as clickable.
        return false;
    }

    static class ViewHolder {

        TextView titleView;
        TextView subtitleView;
    }
}
