/*
 * Backs the data-bound form for creating or editing a custom schedule item, keeping one
 * ScheduleItem as the single source of truth that text watchers, date and time pickers and the
 * reminder spinner write into. Start and end setters keep the pair ordered, and every start change
 * rebuilds the reminder choices so that only offsets still in the future are offered. Invitee
 * selection goes through an access check and then the attendee picker activity, and its results
 * return through the two attendee setters. Saving validates the title, persists the item, its
 * invitees and its reminder on a background task, then finishes the host activity with a status of
 * 1 for an update or 0 for an add.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.FinishAction;
import com.pelnenix.bearing.client.navigation.access.MustRegisterAsAttendeeBuilder;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Property changes are announced through notifyPropertyChanged with the binding ids used below, so
 * bound views re-read the matching getters.
 */
public class EditCustomScheduleItemViewModel extends BaseObservable {

    private static final String TAG = EditCustomScheduleItemViewModel.class.getSimpleName();

    /**
     * The event that owns the item; its time zone drives the calendar math, and its start and end
     * dates bound the date picker.
     */
    final Event event;

    /**
     * Edited in place: every watcher, picker callback and setter writes straight into this object,
     * and save persists it as is.
     */
    private ScheduleItem scheduleItem;
    /**
     * Position in the sliced reminder adapter, where 0 is the "none" entry; the reminder manager
     * receives it at save time.
     */
    private int reminderSelection;
    private ArrayAdapter<CharSequence> reminderAdapter;

    /**
     * Attendees passed in from outside, kept apart from the picker's selection; they are counted
     * first in the summary, and nine or more block adding invitees.
     */
    private Attendee[] immutableAttendees;
    /**
     * Attendees chosen in the picker; only these are written as invitees on save.
     */
    private ArrayList<Attendee> selectedAttendees = new ArrayList<>();

    private final MyScheduleHandler scheduleHandler;

    /**
     * Cleared by onDetach; later UI work reaches the fragment through getFragment.
     */
    private Fragment frag;
    private TrackedParameterContext editContext;

    /**
     * Resolved once from the event, so start and end times are set and shown in the event's zone
     * rather than the device's.
     */
    private final TimeZone eventTimeZone;

    EditCustomScheduleItemViewModel(final Fragment fragment,
                                    final Bundle arguments,
                                    Event event,
                                    ScheduleItem item) {

        frag = fragment;
        this.event = event;
        eventTimeZone = TimeZone.getTimeZone(event.getTimeZone());

        scheduleItem = item;
        reminderSelection = 0;

        scheduleHandler = new MyScheduleHandler();

        // Sets the analytics context that is passed to AnalyticsEngine.logAppointment on save,
        // defaulting to the schedule view.
        if (arguments.containsKey("editContextKey")) {
            editContext = (TrackedParameterContext) arguments.getSerializable("editContextKey");
        } else {
            editContext = TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW;
        }

        Date startDateTime = item.getStartDatetime();

        // A missing start means a new item, so a default start is derived; an existing item only
        // needs its reminder list built.
        if (startDateTime == null) {

            // Bundle.getLong yields 0 when the key is absent, which passes the check and becomes
            // the epoch; only a negative value falls back to the current time.
            long theArg = arguments.getLong("startDateTime");
            Date eventStartTime;

            if (theArg >= 0) {
                eventStartTime = new Date(theArg);
            } else {
                CCLogger.warn(TAG, "onCreateView: ", "start datetime null while initializing view");
                eventStartTime = new Date();
            }

            // Unless the suggested start is today, use a clean starting point (8am) on that day.
            eventStartTime = checkStartDateIsToday(eventStartTime);
            // Routing through the setter also fills in an end one hour later and builds the
            // reminder list.
            setStartDateTime(eventStartTime);// set default start time

        } else {

            adjustReminder(getStartDateTime());
        }
    }

    /**
     * Stores the item and both attendee collections under fixed keys so the form can be rebuilt
     * after recreation.
     */
    public void saveData(final Bundle bundle) {
        bundle.putParcelable("schedule_item", getScheduleItem());
        bundle.putParcelableArray("immutableAttendees", immutableAttendees);
        bundle.putParcelableArrayList("selectedAttendees", selectedAttendees);
    }

    /**
     * Removes the previous watcher before adding the new one; otherwise each rebind would stack
     * another watcher on the same view.
     */
    public static void setTextChangedListener(final TextView view,
                                              final TextWatcher oldWatcher,
                                              final TextWatcher newWatcher) {

        view.removeTextChangedListener(oldWatcher);
        if (newWatcher != null) {
            view.addTextChangedListener(newWatcher);
        }
    }

    public void setImmutableAttendees(final Attendee[] invitees) {
        immutableAttendees = invitees;
        notifyPropertyChanged(9);
    }

    /**
     * A null list is replaced with an empty one so that getInvitees and the picker intent can rely
     * on a non-null list.
     */
    public void setSelectedAttendees(final ArrayList<Attendee> invitees) {

        if (invitees != null) {
            selectedAttendees = invitees;
        } else {
            selectedAttendees = new ArrayList<>();
        }

        notifyPropertyChanged(9);
    }

    /**
     * When DateUtility.isToday says the day in the event zone is not today, the time is moved to
     * 8:00 on that day, e.g. 15:47 on a later day becomes 8:00; today's time is kept. Seconds and
     * milliseconds are always zeroed.
     */
    private Date checkStartDateIsToday(Date defaultStartDateTime) {
        Calendar eventTimeCal = Calendar.getInstance(eventTimeZone);
        eventTimeCal.setTime(defaultStartDateTime);
        if (!DateUtility.isToday(eventTimeCal)) {
            eventTimeCal.set(Calendar.HOUR_OF_DAY, 8);
            eventTimeCal.set(Calendar.MINUTE, 0);
        }

        eventTimeCal.set(Calendar.SECOND, 0);
        eventTimeCal.set(Calendar.MILLISECOND, 0);

        return eventTimeCal.getTime();
    }

    final Fragment getFragment() {
        return frag;
    }

    public String getTitle() {
        return scheduleItem.getName();
    }

    public void onDetach() {
        frag = null;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    /**
     * Each call returns a fresh watcher that writes every text change into the item's name, with
     * no separate copy held.
     */
    public TextWatcher getTitleWatcher() {

        return new SimpleTextWatcher() {

            @Override
            public void onTextChanged(final String text) {
                scheduleItem.setName(text);
            }
        };
    }

    /**
     * An item without an oid has never been saved, so an empty or null oid marks it as new.
     */
    public boolean isNewScheduleItem() {
        return TextUtils.isEmpty(scheduleItem.getOid());
    }

    public String getLocation() {
        return scheduleItem.getLocation();
    }

    public TextWatcher getLocationWatcher() {

        return new SimpleTextWatcher() {

            @Override
            public void onTextChanged(final String text) {
                scheduleItem.setLocation(text);
            }

        };
    }

    public Date getStartDateTime() {
        return scheduleItem.getStartDatetime();
    }

    /**
     * Keeps the end after the start: if the end is missing or not later, it becomes start plus one
     * hour. For example, start 10:00 with end 9:30 gives end 11:00. The reminder list is rebuilt
     * because the allowed offsets depend on the start.
     */
    private void setStartDateTime(final Date eventStartDateTime) {
        scheduleItem.setStartDatetime(eventStartDateTime);

        final Date eventEndDateTime = getEndDateTime();
        // The equal case also counts, so an end equal to the start is pushed one hour later.
        if (eventEndDateTime == null || eventStartDateTime.compareTo(eventEndDateTime) >= 0) {
            // event starts after the end date or the end date is undefined
            final Calendar endTime = Calendar.getInstance(eventTimeZone);
            endTime.setTime(eventStartDateTime);
            endTime.add(Calendar.HOUR_OF_DAY, 1);
            // This nested setEndDateTime call takes its accepting branch, since the new end is one
            // hour after the start just stored.
            setEndDateTime(endTime.getTime());
        }

        notifyPropertyChanged(19);
        notifyPropertyChanged(18);

        adjustReminder(eventStartDateTime);
    }

    /**
     * Date and time strings use the same helper with fixed patterns, and a null date yields null
     * so the bound view can show nothing.
     */
    private String getDate(Date date) {

        if (date == null) return null;
        return DateUtility.formattedTimestamp("EEE, MMM dd, yyyy", date);
    }

    private String getTime(Date date) {

        if (date == null) return null;
        return DateUtility.formattedTimestamp("h:mm a", date);
    }

    public String getStartDate() {
        return getDate(getStartDateTime());
    }

    public String getStartTime() {
        return getTime(getStartDateTime());
    }

    public Date getEndDateTime() {
        return scheduleItem.getEndDatetime();
    }

    /**
     * Accepts the end only when a start exists and is not later. An earlier end instead moves the
     * start to that value, and the start setter then rebuilds the end one hour later. For example,
     * start 10:00 with a picked end of 9:00 gives start 9:00 and end 10:00.
     */
    private void setEndDateTime(final Date eventEndDateTime) {
        final Date eventStartDateTime = getStartDateTime();
        if (eventStartDateTime != null && eventStartDateTime.compareTo(eventEndDateTime) <= 0) {
            scheduleItem.setEndDatetime(eventEndDateTime);
            notifyPropertyChanged(6);
            notifyPropertyChanged(5);
        } else {
            // event ends before the start date.  adjust the start date and leave the end date undefined
            scheduleItem.setEndDatetime(null);
            setStartDateTime(eventEndDateTime);
        }
    }

    public String getEndDate() {
        return getDate(getEndDateTime());
    }

    public String getEndTime() {
        return getTime(getEndDateTime());
    }

    public String getDescription() {
        return scheduleItem.getNote();
    }

    public TextWatcher getDescriptionWatcher() {

        return new SimpleTextWatcher() {

            @Override
            public void onTextChanged(final String text) {
                scheduleItem.setNote(text);
            }
        };
    }

    /**
     * Summarises invitees as the first name plus a count of the rest, taking the first attendee
     * from the passed-in array before the picker list. For example, one passed-in attendee and two
     * picked ones give "<first name>, +2"; with none, the no-invitees string is returned.
     */
    public String getInvitees() {

        String finalString = null;

        // display first invitee and + number for any additional invitees
        Attendee attendee = null;
        if (immutableAttendees != null && immutableAttendees.length > 0) {

            attendee = immutableAttendees[0];

        } else if (selectedAttendees.size() > 0) {

            attendee = selectedAttendees.get(0);

        }

        if (attendee != null) {

            finalString = new FullName(attendee.getFirstName(),
                                       attendee.getLastName(),
                                       null,
                                       attendee.getSuffix(),
                                       200).toString();
        }

        // The count covers both collections, so the "+N" suffix includes attendees from each list.
        int num = 0;

        if (immutableAttendees != null) {
            num += immutableAttendees.length;
        }

        num += selectedAttendees.size();

        if (num > 1) {

            finalString += ", +" + (num - 1);
        }

        if (TextUtils.isEmpty(finalString)) {

            // no selected invitees
            finalString = ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees);
        }

        return finalString;
    }

    public SpinnerAdapter getReminderAdapter() {
        return reminderAdapter;
    }

    private void setReminderAdapter(final ArrayAdapter<CharSequence> adapter) {
        reminderAdapter = adapter;
        notifyPropertyChanged(16);
    }

    public int getReminderSelection() {
        return reminderSelection;
    }

    /**
     * The listener writes the field directly without notifying, because the spinner already shows
     * the chosen position; losing the selection falls back to the "none" entry.
     */
    public AdapterView.OnItemSelectedListener getReminderListener() {

        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       final View view,
                                       final int position,
                                       final long id) {

                reminderSelection = position;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                reminderSelection = 0;
            }
        };
    }

    private void setReminderSelection(final int newSelection) {
        reminderSelection = newSelection;
        notifyPropertyChanged(17);
    }

    /**
     * Finds how many reminder intervals still fit before the start. Indexes are tried from 4 down
     * to 1: the offset for each index is added to the current time, and the first index whose
     * result is not after the start becomes endInclusive. If none fits, endInclusive stays 0 and
     * only the first entry is offered.
     */
    private void adjustReminder(Date startTime) {
        Calendar calendar = Calendar.getInstance();

        int endInclusive = 0;

        int i = 4;
        for (i = 4; i >= 1; i--) {
            int intervalInMinutes = Reminder.reminderIntervalMinutesForIndex(i);

            calendar.add(Calendar.MINUTE, intervalInMinutes);
            Date dateToCompare;
            dateToCompare = calendar.getTime();

            if (startTime.compareTo(dateToCompare) < 0) {
                // The calendar is reset to now before each new index, so each offset is measured
                // from the current time rather than added to the previous one.
                calendar = Calendar.getInstance();
                continue;
            }

            endInclusive = i;
            break;

        }

        //Populate the reminder intervals, removing any items that are before the current time
        Resources resources = getFragment().getResources();
        String[] reminderIntervals = resources.getStringArray(com.pelnenix.appRlu4oSX2JZ.R.array.reminder_intervals);
        // copyOfRange excludes its end index, hence the +1. For example, endInclusive 2 keeps
        // entries 0, 1 and 2.
        String[] sliceArray = Arrays.copyOfRange(reminderIntervals, 0, endInclusive + 1);
        setReminderAdapter(new ArrayAdapter<CharSequence>(getFragment().getContext(),
                com.pelnenix.appRlu4oSX2JZ.R.layout.spinner_item,
                sliceArray));

        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set the appropriate "none" default selection
        setReminderSelection(0);

        // If there is a reminder and it is still in the list check its corresponding index
        Reminder reminder = Reminder.reminderForRemindable(scheduleItem);
        if (reminder != null) {

            // The existing reminder's offset in minutes is matched against each offered interval,
            // and the first equal index becomes the selection.
            int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());

            for (int j = 1; j <= endInclusive; j++) {
                int itemIndexMin = Reminder.reminderIntervalMinutesForIndex(j);

                if (itemIndexMin == offSetInMinutes) {
                    setReminderSelection(j);
                    break;
                }
            }
        }
    }

    /**
     * The section shows only when the attendee_appointments feature is enabled and the selected
     * event's appointment mode is "native". With no selected event the mode is taken as "none",
     * which hides it.
     */
    public boolean showAttendeesSection() {

        String appointmentsMode;

        final Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            appointmentsMode = "none";
        } else {
            appointmentsMode = Event.getSelectedEvent().getAppointmentMode();
        }

        return ApplicationSettings.isFeatureEnabled("attendee_appointments")
                && ("native".equals(appointmentsMode));
    }

    public enum ScheduleDate {
        DATE_START,
        DATE_END
    }

    /**
     * The picker opens at the given date's hour and minute in the event zone and in 12-hour mode.
     * On confirm it keeps that date's day and seconds, replaces the hour and minute, and passes
     * the result through the ordering setters.
     */
    public void showTimePickerDialog(final ScheduleDate scheduleDate, final Date date, final View v) {
        final TimePickerDialog.OnTimeSetListener callBack =  new TimePickerDialog.OnTimeSetListener() {
           public void onTimeSet(TimePicker view, int hour, int minute) {

                final Calendar newDate = Calendar.getInstance(eventTimeZone);
                newDate.setTime(date);

                newDate.set(Calendar.HOUR_OF_DAY, hour);
                newDate.set(Calendar.MINUTE, minute);

                setDate(scheduleDate, newDate);

           }
        };

        final Calendar calendar = Calendar.getInstance(eventTimeZone);
        calendar.setTime(date);

        final TimePickerDialog timePickerDialog =
                new TimePickerDialog(v.getContext(),
                        callBack,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        false);
        timePickerDialog.show();
    }

    /**
     * Routes picker results through the start and end setters, so every pick keeps start and end
     * ordered and refreshes the reminder list.
     */
    private void setDate(final ScheduleDate scheduleDate, final Calendar newDate) {

        switch (scheduleDate) {
            case DATE_START:
                setStartDateTime(newDate.getTime());
                break;
            case DATE_END:
                setEndDateTime(newDate.getTime());
                break;
        }
    }

    /**
     * On confirm the picker replaces only the year, month and day, keeping the time of day of the
     * given date in the event zone.
     */
    public void showDatePickerDialog(final ScheduleDate scheduleDate, final Date date, final View v) {
        final DatePickerDialog.OnDateSetListener callBack =  new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
                                  final int dayOfMonth) {

                final Calendar newDate = Calendar.getInstance(eventTimeZone);
                newDate.setTime(date);

                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.YEAR, year);

                setDate(scheduleDate, newDate);
            }
        };

        final Calendar calendar = Calendar.getInstance(eventTimeZone);
        calendar.setTime(date);
        final DatePickerDialog datePickerDialog =
                new DatePickerDialog(v.getContext(),
                        callBack,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

        // Hides the calendar view, leaving only the spinner-style date picker shown.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);

        // limit selectable dates to the event's start and end dates

        String eventStartDate = event.getAsString("start_date");
        String eventEndDate = event.getAsString("end_date");

        if (!TextUtils.isEmpty(eventStartDate)) {
            // The event dates are parsed as midnight in the device's default zone, not the event
            // zone, and then used as the picker's lower and upper limits.
            final Date eventStartTime =
                    DateUtility.stringToDate(eventStartDate, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventStartTime != null) {
                datePickerDialog.getDatePicker().setMinDate(eventStartTime.getTime());
            }
        }

        if (!TextUtils.isEmpty(eventEndDate)) {
            final Date eventEndTime =
                    DateUtility.stringToDate(eventEndDate, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventEndTime != null) {
                // 86,400,000 minus 1,000 ms moves the limit from midnight to 23:59:59 of the end
                // date, so the whole last day stays selectable.
                int numMilliSecondsInDay = 86400000 - 1000;
                datePickerDialog.getDatePicker().setMaxDate(eventEndTime.getTime() + numMilliSecondsInDay);
            }
        }

        datePickerDialog.show();
    }

    private void showRemovedFromEventDialog() {
        AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS);
        DialogFragment removeAlert = builder.build();
        if (removeAlert != null) {
            removeAlert.show(getFragment().getActivity().getSupportFragmentManager(),
                    "alertDialog"
            );
        }
    }

    /**
     * The toasts on success and failure use the application context, so they do not depend on the
     * fragment.
     */
    private void showJoinAttendeeListDialog() {

        FinishAction finishAction = new FinishAction() {

            public void finishedWithSuccess() {
                showToast(R.string.attendee_directory_joined_attendee_list_toast);
            }

            public void finishedWithFailure(HubError error) {
                showToast(R.string.attendee_directory_join_list_dialog_error_message);
            }

        };

        MustRegisterAsAttendeeBuilder builder =
                new MustRegisterAsAttendeeBuilder(
                        null,
                        getFragment().getContext(),
                        finishAction);

        DialogFragment fragment = builder.build();
        if (fragment != null) {
            fragment.show(getFragment().getActivity().getSupportFragmentManager(), "alertDialog");
        }

    }

    /**
     * Unauthenticated users only get a toast. The blocked, membership and nine-invitee checks run
     * only when a selected event oid exists; otherwise the picker opens straight away.
     */
    public void onAddInvitees() {

        if (!AuthenticationHelper.isAuthenticated()) {
            showToast(R.string.schedule_new_schedule_item_invitee_alert_message);
        } else {

            final String eventOid = Event.getSelectedEventOid();

            if (!TextUtils.isEmpty(eventOid)) {
                if (User.getInstance().isBlockedFromEvent(eventOid)) {
                    showRemovedFromEventDialog();
                    return;
                }

                if (!User.getInstance().isAssociatedWithEvent(eventOid)) {
                    showJoinAttendeeListDialog();
                    return;
                }

                if (immutableAttendees != null && immutableAttendees.length >= 9) {
                    showToast(R.string.schedule_add_invitees_errors_max_reached);
                    return;
                }
            }

            final Intent intent = AttendeePickerActivity.buildAttendeePickerIntent(getFragment().getContext(),
                    immutableAttendees,
                    selectedAttendees);
            // The attendee picker is started with request code 2017, so the fragment's result
            // handling must match that code to receive the chosen attendees.
            getFragment().startActivityForResult(intent, 2017);
            getFragment().getActivity().overridePendingTransition(com.pelnenix.appRlu4oSX2JZ.R.anim.enter_from_right,
                    com.pelnenix.appRlu4oSX2JZ.R.anim.exit_to_left);
        }
    }

    /**
     * An empty title stops the save with a toast; otherwise persistence continues on a background
     * task.
     */
    public void onSave() {
        if (TextUtils.isEmpty(getTitle())) {
            showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
            return;
        }

        save();
    }

    /**
     * Runs off the main thread from save. It returns true for an existing item and false for a new
     * one, and finishWithStatus maps this to 1 or 0.
     */
    boolean addOrUpdateScheduleItem() {

        final boolean isExistingItem;

        if (!TextUtils.isEmpty(scheduleItem.getOid())) {
            isExistingItem = true;
        } else {
            isExistingItem = false;
        }

        // New items are given the native appointment type and edit/delete actions, then saved with
        // status added before invitees are stored, because storing them reads the item's oid.
        if (!isExistingItem) {

            scheduleItem.setAppointmentType("native");
            scheduleItem.setAvailableActions(Arrays.asList("edit", "delete"));

            scheduleItem.saveWithStatus(ScheduleItem.Status.added);

        } else {
            scheduleItem.setIsUserUpdated(true);
        }

        // store the selected attendees as invitees of this item in the local db
        final String hostIdent = User.getInstance().getIdent();
        // Invitees are written to the local database for both new and existing items before any
        // handler call, and the returned list is reused by every branch below.
        List<ScheduleItemInvitee> invitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(hostIdent,
                scheduleItem.getOid(),
                selectedAttendees);

        if (isExistingItem) {

            // Editing - Must tell the MyScheduleHandler to
            // Update other contents in the schedule item
            scheduleHandler.updateScheduleItem(scheduleItem);

            scheduleHandler.addInvitees(invitees);

            // For an edit, an appointment is logged only when there were no passed-in attendees
            // and the picker added some.
            if ((immutableAttendees == null || immutableAttendees.length == 0) && selectedAttendees.size() > 0) {
                AnalyticsEngine.logAppointment(scheduleItem, editContext);
            }
        } else {

            // add - Must place custom item in the schedule
            scheduleHandler.addToSchedule(scheduleItem, new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {

                }

                @SuppressWarnings("TypeParameterUnusedInFormals")
                @Override
                public void didFinishRequest(final int statusCode, final HttpHeaders headers, final Object result) {

                    // Invitees are handed to the handler in both the success and the error
                    // callback, so a failed add still queues them.
                    scheduleHandler.addInvitees(invitees);

                    showToast(R.string.schedule_new_schedule_item_appointment_created);
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    scheduleHandler.addInvitees(invitees);

                    // The offline message appears only when there are invitees and the error is
                    // DEVICE_OFFLINE; all other errors still show the created message.
                    if (invitees.size() > 0 && hubError.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE) {
                        showToast(R.string.appointment_offline_creation_toast);
                    } else {
                        showToast(R.string.schedule_new_schedule_item_appointment_created);
                    }

                }
            });

            AnalyticsEngine.logAppointment(scheduleItem, editContext);

        }

        // Reminder failures are caught and logged, so a reminder error never stops the save or the
        // activity finish.
        try {

            final ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
            // The selection index refers to the sliced adapter, whose entries start with the same
            // positions as the full interval array.
            mgr.dialogSelectedOptionAtIndexWithRemindable(getReminderSelection(), scheduleItem, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        } catch (final Exception e) {
            CCLogger.error(
                    TAG,
                    "addScheduleItem",
                            String.format(
                                    "Error creating reminder for custom schedule item = %s. Error message = %s",
                                    scheduleItem,
                                    e.getLocalizedMessage()),
                    e);
        }

        updateSchedule(scheduleItem);

        return isExistingItem;
    }

    /**
     * Flags the schedule as changed only for an item with an oid.
     */
    private void updateSchedule(ScheduleItem scheduleItem) {
        if(scheduleItem != null && scheduleItem.getOid() != null) {
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    private void save() {

        // The background result decides the status: true gives 1 for an update, false gives 0 for
        // an add.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                return addOrUpdateScheduleItem();
            }

            @Override
            protected void onPostExecute(final Boolean isUpdate) {
                finishWithStatus(isUpdate ? 1 : 0);
            }
        }.execute();

    }

    /**
     * Does nothing once the fragment is detached, because onDetach sets frag to null.
     */
    final void finishWithStatus(final int status) {

        final Intent resultData = new Intent();
        resultData.putExtra("itemStatusKey", status);
        resultData.putExtra("addedScheduleItem", getScheduleItem());

        final Fragment fragment = getFragment();
        if (fragment == null) {
            return;
        }

        // Returns RESULT_OK with the status under itemStatusKey and the edited item under
        // addedScheduleItem, then closes the host activity.
        fragment.getActivity().setResult(Activity.RESULT_OK, resultData);
        fragment.getActivity().finish();
    }

    /**
     * Uses the application context, so it can be called from network callbacks after the fragment
     * is gone.
     */
    final void showToast(final int resId) {

        final Toast toast = Toast.makeText(ApplicationDelegate.getContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }
}
