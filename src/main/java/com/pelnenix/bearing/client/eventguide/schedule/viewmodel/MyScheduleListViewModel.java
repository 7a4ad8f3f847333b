/*
 * Supplies the query criteria for the personal schedule list: the selected event, list name
 * "my-schedule", the base class's selected date, declined invitations excluded, and only the
 * logged-in user's ident. The date comes from getSelectedDate() rather than the selectedDate
 * argument, and the filter and query arguments are not applied.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

public class MyScheduleListViewModel extends BaseScheduleListViewModel {

    @Override
    protected ScheduleCriteriaHelper getScheduleCriteriaHelper(String selectedDate, ScheduleFilter scheduleFilter, String query) {

        return new ScheduleCriteriaHelper.Builder()
                .selectedEvent(Event.getSelectedEvent())
                .listName("my-schedule")
                .dateValue(getSelectedDate())
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(User.getInstance().getIdent())
                .build();
    }
}
