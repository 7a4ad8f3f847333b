package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.appRlu4oSX2JZ.R;

public class ScheduleListTab extends ScheduleTab {

    public ScheduleListTab() {
        super(R.id.schedule_tab, com.pelnenix.bearing.R.string.schedule_schedule_tab_title, false, "nx://activities");
    }

}
