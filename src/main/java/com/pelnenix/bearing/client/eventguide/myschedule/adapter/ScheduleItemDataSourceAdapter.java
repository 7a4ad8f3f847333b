/*
 * Fills each list row with a SummaryScheduleItemView showing the schedule items grouped under the
 * model's date query and the row's hour header, shown in the event's time zone. The adapter also
 * serves as a SectionIndexer over sectionsList and sectionToItemMap, and no method here adds
 * entries to them. Detaching sends a local "leaving" broadcast.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class ScheduleItemDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer {

    private static final Object TAG = ScheduleItemDataSourceAdapter.class.getSimpleName();
    /**
     * Every key in sectionsList needs an entry here, because getPositionForSection unboxes the
     * lookup and a missing key throws NullPointerException.
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
    ArrayList<String> sectionsList = new ArrayList<String>();
    /**
     * Fixed at construction and handed to every row view this adapter creates, so all rows share
     * one zone.
     */
    private final TimeZone tz;

    /**
     * With no active event, rows fall back to the device's default time zone.
     */
    public ScheduleItemDataSourceAdapter(Event activeEvent) {
        if (activeEvent != null) {
            this.tz = TimeZone.getTimeZone(activeEvent.getTimeZone());
        } else {
            this.tz = TimeZone.getDefault();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The model must be an HourlyScheduleItemModel, or this cast throws ClassCastException.
        final HourlyScheduleItemModel model = (HourlyScheduleItemModel) getModel();
        final ListItem<ScheduleItem> scheduleItem = model.getItem(position);
        // The model's query supplies the date and the row's section header supplies the hour;
        // together they select the group this row shows.
        final String date = model.getQuery();
        final String hour = scheduleItem.getSectionHeader();

        SummaryScheduleItemView row;
        if (convertView == null) {
            row = new SummaryScheduleItemView(parent.getContext());
            // The zone is set only on new views, which is enough because recycled views came from
            // this adapter and got the same final zone.
            row.setTimeZone(tz);
            convertView = row;
        } else {
            row = (SummaryScheduleItemView) convertView;
        }

        // Runs for new and recycled rows alike, so a reused view is always refilled with the group
        // for this position.
        row.setupView(date, hour, model.getGroupedScheduleItems(date, hour));

        return convertView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sent after the parent detach, through LocalBroadcastManager, so only receivers inside
        // this app process get it.
        Intent leaveScheduleIntent = new Intent("com.pelnenix.schedule.leaving");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(leaveScheduleIntent);
    }

    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index outside sectionsList throws IndexOutOfBoundsException.
        return sectionToItemMap.get(sectionsList.get(sectionIndex));
    }

    @Override
    public int getSectionForPosition(int position) {
        ScheduleItem contact = ((ListItem<ScheduleItem>) getModel().getItem(position)).getListItem();
        String lastName = contact != null ? contact.getName() : null;

        // The section is the first character of the row's schedule item name. A character absent
        // from sectionsList gives -1, and a row without an item or a null or empty name gives 0.
        if(lastName != null && lastName.length() > 0) {
            String section = lastName.substring(0, 1);

            return sectionsList.indexOf(section);
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final ListItem<ScheduleItem> scheduleItem = (ListItem<ScheduleItem>) this.getModel().getItem(position);
        // Headers get getViewTypeCount() and other rows get one less; for example, with a count of
        // 2, headers return 2 and item rows return 1.
        if (scheduleItem.getListItemType() == ListItem.ListItemType.SECTION_HEADER) {
            return this.getViewTypeCount();
        } else {
            return this.getViewTypeCount() - 1;
        }
    }
}
