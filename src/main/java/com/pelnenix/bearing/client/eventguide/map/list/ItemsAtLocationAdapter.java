/*
 * Renders and routes the mixed rows listed for a map location, where a row's columns reveal its
 * kind: "name" for a location, "organization_name" for an organization and "activity_name" for an
 * activity. getView recycles row views through a ViewHolder tag, and fillView copies the current
 * cursor row into ContentValues for getName and getFormattedStartEndDate to read. generateUrl
 * applies the same column test to choose the table a tapped row opens, so all three must stay in
 * step with the columns the model queries.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.list.AListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.TimeZone;

public class ItemsAtLocationAdapter extends AListWithPendingViewAdapter {
    TimeZone timeZone = Event.getSelectedEventTimeZone();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            Context context = parent.getContext();
            // A missing context or a failed inflate makes getView return null instead of a row
            // view.
            if (context == null) {
                return null;
            }

            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_guide_left_image, parent, false);
            if (convertView == null) {
                return null;
            }
        }

        // A recycled view carries its ViewHolder in the tag, so findViewById runs only on a
        // freshly inflated view.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();

            viewHolder.title = (TextView)convertView.findViewById(R.id.list_item_title);
            viewHolder.subtitle = (TextView)convertView.findViewById(R.id.list_item_subtitle);
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.list_item_async_image);
            convertView.setTag(viewHolder);
        }

        fillView(position, (CursorModel<?>) getModel(), viewHolder);

        return convertView;
    }

    private void fillView(int position, CursorModel<?> model, ViewHolder viewHolder) {
        if(model != null){
            Object result = model.getItem(position);

            // ItemsAtLocationModel returns its shared cursor moved to the position, or null when
            // no cursor is open or the move fails, so a null model or null item leaves the view as
            // it was.
            if(result instanceof Cursor)
            {
                Cursor cursor = (Cursor) model.getItem(position);

                ContentValues contentValues = new ContentValues();

                DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);

                String name = getName(contentValues);
                viewHolder.title.setText(name);

                String formattedDate = getFormattedStartEndDate(contentValues);
                viewHolder.subtitle.setText(formattedDate);
                // Only activity rows get a date; every other row yields null, which
                // TextUtils.isEmpty treats as empty, so the subtitle collapses with GONE instead
                // of leaving a blank line.
                viewHolder.subtitle.setVisibility(!TextUtils.isEmpty(formattedDate) ? View.VISIBLE : View.GONE);

                viewHolder.icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys are tested as location, then organization; an activity row has neither, so it falls
     * through to activity_name.
     */
    protected String getName(ContentValues contentValues)
    {
        if (contentValues.containsKey("name")) {
            return contentValues.getAsString("name");
        }
        if (contentValues.containsKey("organization_name")) {
            return contentValues.getAsString("organization_name");
        }

        return contentValues.getAsString("activity_name");
    }

    protected String getFormattedStartEndDate(ContentValues contentValues)
    {
        String formattedDate = null;
        if (contentValues.containsKey("activity_name")) {
            String start_datetime = contentValues.getAsString("start_datetime");
            String end_datetime = contentValues.getAsString("end_datetime");
            formattedDate = DateUtility.formatDisplayableStartAndEndDate(start_datetime, end_datetime);
        }
        return formattedDate;
    }

	public static String generateUrl(ContentValues contentValues)
	{
        String tableName;
        if (contentValues.containsKey("name")) {
            tableName = "locations";
        }
        else if (contentValues.containsKey("organization_name")) {
            tableName = "organizations";
        }
        else {
            tableName = "activities";
        }

        String baseTableName = EntityMetadata.baseTableNameFor(tableName);
        String oid = contentValues.getAsString("oid");

        if (baseTableName.equals("maps")) {
            return String.format("%s/?tableName=%s&oid=%s", "nx://map", baseTableName, oid);
        }
        else {
            return String.format("%s/?tableName=%s&oid=%s", "nx://detail", baseTableName, oid);
        }
	}

    protected static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    }
}
