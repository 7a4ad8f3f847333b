/*
 * Shows an hourly schedule's section headers with their time, date and the event's time zone. The
 * superclass builds or reuses each row; for header rows only, this class then hides the
 * current-time indicator and hands the header's time string, the model's query string and the time
 * zone to the header layout when the view is that layout.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.TimeZone;

public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter {
	
	private static final Object TAG = ScheduleSectionedListDataSourceAdapter.class.getSimpleName();
	/**
	 * Comes from the event, or the device default when no event is given, and is fixed at
	 * construction.
	 */
	private TimeZone tz;
	
	
	public ScheduleSectionedListDataSourceAdapter(Context context, ADataSourceAdapter wrappedAdapter, ISectionedModel model, int cellResId, int headerResId, Event mEvent) {
		super(context, wrappedAdapter, model, cellResId, headerResId);
		if (mEvent != null) {
			this.tz = TimeZone.getTimeZone(mEvent.getTimeZone());
		} else {
			this.tz = TimeZone.getDefault();
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View outView = super.getView(position, convertView, parent);
		
		if(getItemViewType(position) == _sectionHeaderType) {
			
			final ImageView nowTimeLine = ((ImageView)outView.findViewById(R.id.cc_my_schedule_card_current_time_indicator));
			
			// Reset on every header bind because the superclass reuses recycled header views.
			nowTimeLine.setVisibility(View.INVISIBLE);
			
			// Assumes the constructor's model is an HourlyScheduleItemModel; any other sectioned
			// model fails this cast.
			HourlyScheduleItemModel model = (HourlyScheduleItemModel)getModel();
			final ListItem<ScheduleItem> curListItem =  model.getItem(position);

			String currentDateString = model.getQuery();

			String currentTimeString = curListItem.getSectionHeader();
			

			if(outView instanceof ScheduleItemHeaderLayout) {
				((ScheduleItemHeaderLayout) outView).initWithTime(currentTimeString, currentDateString, tz);

			}
		
		}
		
		return outView;
	}
}
