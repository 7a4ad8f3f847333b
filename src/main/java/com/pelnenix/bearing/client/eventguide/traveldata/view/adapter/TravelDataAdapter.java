/*
 * Feeds a RecyclerView with a flat list of travel-data rows: headers with an icon and date, field
 * rows with a title plus a text, date or time value, and one footer showing the last update time
 * when it is set. getItemViewType returns a layout resource id, which onCreateViewHolder inflates
 * and also switches on to pick the holder. onBindViewHolder then hands each holder its item
 * through the shared bindView hook. swapData and setLastUpdatedAt set the list and the timestamp
 * from outside, and each one refreshes the whole list.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TravelDataAdapter extends RecyclerView.Adapter<TravelDataAdapter.ViewHolder> {

    /**
     * Items in display order; any object that is not a TravelDataViewItem gets the header layout.
     */
    private List<Object> data;
    /**
     * Shown as one extra row after data, but only while data is non-empty.
     */
    private Calendar lastUpdatedAt;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }

        /**
         * Base no-op; each subclass checks the item's type and leaves its views untouched for any
         * other type.
         */
        public void bindView(Object item) {
            // to be overridden by subclasses
        }
    }

    public static class HeaderViewHolder extends ViewHolder {

        ImageView icon;
        TextView text;
        View divider;

        public HeaderViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.list_header_icon);
            text = (TextView) v.findViewById(R.id.list_header_text);
            divider = v.findViewById(R.id.divider);
        }

        @Override
        public void bindView(Object item) {
            if (item instanceof TravelDataViewHeaderItem) {
                TravelDataViewHeaderItem headerItem = (TravelDataViewHeaderItem) item;
                icon.setImageResource(headerItem.getIcon());

                if (headerItem.getDate() != null) {
                    // Uses the locale's preferred order for month, day and year, and the item's
                    // own time zone, so the date is not shifted into the device zone.
                    String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
                    formatter.setTimeZone(headerItem.getDate().getTimeZone());

                    text.setText(formatter.format(headerItem.getDate().getTime()));
                }

                // The divider is hidden only when this header is the first row of the list.
                if (getAdapterPosition() > 0) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class ItemViewHolder extends ViewHolder {

        TextView fieldName;
        TextView fieldContent;

        public ItemViewHolder(View v) {
            super(v);
            fieldName = (TextView) v.findViewById(R.id.list_item_field_name);
            fieldContent = (TextView) v.findViewById(R.id.list_header_field_content);
        }

        @Override
        public void bindView(Object item) {

            if (item instanceof TravelDataViewItem) {
                TravelDataViewItem viewItem = (TravelDataViewItem) item;
                // Both formatters are built on every bind, though at most one is used, depending
                // on the item type.
                String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
                String timePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "h:mm a");
                SimpleDateFormat timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
                fieldName.setText(viewItem.getTitleStringRes());

                // Type 1 shows the calendar's time and type 0 its date, both in the calendar's own
                // zone; any other type shows the plain content string and never reads the
                // calendar.
                switch (viewItem.getItemType()) {
                    case 1: // time
                        timeFormatter.setTimeZone(viewItem.getCalendar().getTimeZone());
                        fieldContent.setText(timeFormatter.format(viewItem.getCalendar().getTime()));
                        break;
                    case 0: // date
                        dateFormatter.setTimeZone(viewItem.getCalendar().getTimeZone());
                        fieldContent.setText(dateFormatter.format(viewItem.getCalendar().getTime()));
                        break;
                    default:
                        fieldContent.setText(viewItem.getContent());
                        break;
                }

            }
        }
    }

    public static class DateTimeViewHolder extends ViewHolder {
        TextView dateTimeView;

        public DateTimeViewHolder(View v) {
            super(v);
            dateTimeView = (TextView) v.findViewById(R.id.datetime);
        }

        @Override
        public void bindView(Object item) {

            if (item instanceof Calendar) {
                Calendar lastUpdatedAt = (Calendar) item;
                // Unlike the other rows, this one formats in the device's default time zone and
                // includes the zone name; the result fills the travel_data_updated_date_time
                // string.
                String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "M/d/yyyy h:mm a z");
                SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, Locale.getDefault());
                dateFormatter.setTimeZone(TimeZone.getDefault());

                Context context = dateTimeView.getContext();
                String lastUpdatedTime = context.getString(com.pelnenix.bearing.R.string.travel_data_updated_date_time, dateFormatter.format(lastUpdatedAt.getTime()));
                dateTimeView.setText(lastUpdatedTime);

            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int layoutRes) {
        ViewHolder holder;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        switch (layoutRes) {
            case R.layout.travel_data_list_header:
                holder = new HeaderViewHolder(v);
                break;
            case R.layout.travel_data_list_content:
                holder = new ItemViewHolder(v);
                break;
            default: // dateTime
                holder = new DateTimeViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The footer holder receives the timestamp rather than a list item, because its position
        // is one past the end of data.
        if (holder instanceof DateTimeViewHolder) {
            holder.bindView(lastUpdatedAt);
        } else {
            holder.bindView(data.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // With 3 items and a timestamp this returns 4; with empty or null data it returns 0 even
        // if a timestamp is set.
        int count = 0;

        if (data != null && data.size() > 0) {
            count = data.size();
            if (lastUpdatedAt != null) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // Positions past the data, the footer slot, get the date-time layout; with 3 items and a
        // timestamp, position 3 maps to it.
        if (position < getItemCount() && position < data.size()) {
            Object item = data.get(position);
            viewType = item instanceof TravelDataViewItem ? R.layout.travel_data_list_content : R.layout.travel_data_list_header;
        } else { //no more items
            viewType = R.layout.travel_data_list_datetime;
        }

        return viewType;
    }

    /**
     * Keeps the given list reference rather than copying it; notifyDataSetChanged rebinds every
     * row, the footer included.
     */
    public void swapData(List<Object> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * Null removes the footer row; a value adds it, provided data is not empty.
     */
    public void setLastUpdatedAt(Calendar lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
        this.notifyDataSetChanged();
    }
}
