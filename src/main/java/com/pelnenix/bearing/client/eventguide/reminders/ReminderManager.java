package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ParcelableUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ReminderManager extends BroadcastReceiver {
    private static final String TAG = ReminderManager.class.getSimpleName();
    private String reminderFire;
    private String reminderOpened;
    private String reminderCategory;

    public ReminderManager() {

    }

    public ReminderManager(Context context) {
        initFields(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fields are rebuilt on every broadcast because the system creates this receiver through
        // the no-argument constructor, which leaves the action names unset.
        initFields(context);
        String actionName = intent.getAction();
        if (actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms do not survive a reboot, so every downloaded event's reminders are registered
            // again here.
            registerAlarmsForAllRemindersForApp();
        } else if (actionName.equals(reminderFire)) {
            Reminder reminder = getReminderFromIntentExtras(intent);
            if (reminder == null) {
                CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderFire));
            } else {
                buildAndShowNotification(reminder, context, intent.getData(), intent.getCategories());
            }
        } else if (actionName.equals(reminderOpened)) {
            Reminder reminder = getReminderFromIntentExtras(intent);

            if (reminder == null) {
                CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderOpened));
            } else {
                String nxUrl = getNXUrlForScheduleItemDetail(reminder);
                if (TextUtils.isEmpty(nxUrl)) {
                    // Falls back to the home screen when no detail URL could be built.
                    nxUrl = "nx://home";
                }
                String eventOid = reminder.getEventOid();
                Event reminderEvent = Event.findFirstByOid(Event.class, eventOid);
                // Navigation happens only for an event stored on the device; otherwise the tap is
                // logged and dropped.
                if (reminderEvent != null && reminderEvent.isDownloaded()) {
                    Event.setSelectedEvent(reminderEvent);
                    new OpenedEvent(reminderEvent).save();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.pelnenix.activeEvent", reminderEvent);
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
                    i.setData(intent.getData());
                    // NEW_TASK is required to start an activity from a receiver context, and
                    // CLEAR_TASK replaces whatever guide screens were open.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtras(bundle);
                    i.putExtra("nx_url_to_open_next", nxUrl);
                    i.putExtra("eventOid", eventOid);
                    i.putExtra("com.pelnenix.activeEvent", reminderEvent);
                    i.putExtra("com.pelnenix.extraData", bundle);
                    context.startActivity(i);
                } else {
                    CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
                }
            }
        }
    }

    private void registerAlarmsForAllRemindersForApp() {
        List<Event> downloadedEvents = Event.getDownloadedEvents();
        if (!downloadedEvents.isEmpty()) {
            for (Event e : downloadedEvents) {
                registerAlarmsForAllRemindersForEvent(e.getOid());
            }
            // Registering each event may select it, so the selection is cleared once all events
            // are processed.
            Event.setSelectedEvent((Event) null);
        }
    }

    private void initFields(Context context) {
        final Resources res = context.getResources();
        final String appId = context.getPackageName();
        // Action names embed the package name, so each app build gets its own broadcast actions.
        reminderFire = res.getString(R.string.cc_intent_reminder_fire, appId);
        reminderOpened = res.getString(R.string.cc_intent_reminder_opened, appId);
        reminderCategory = res.getString(R.string.cc_intent_reminder_category, appId);
    }

    private String getNXUrlForScheduleItemDetail(Reminder reminder) {
        String reminderUrl = null;
        if (reminder != null) {
            final CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", reminder.getEntityTableName());
            builder.appendQueryParameter("oid", reminder.getEntityRecordOid());
            reminderUrl = builder.toString();
        }
        return reminderUrl;
    }

    /**
     * Handles option clicks in the reminder dialog for a remindable item.
     *
     * @param which        the option pressed
     * @param remindable   the remindable associated with the option pressed
     * @param metricContext the TrackedParameterContext associated with the session
     * @return the result of removing, adding or updating the reminder; false if there is no remindable.
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int which, IRemindable remindable, TrackedParameterContext metricContext) {

        if (remindable == null) {
            return false;
        } else if (which == 0) {
            // Clicked the "No Reminder" option
            return removeReminderForRemindable(remindable, metricContext);
        } else {
            // Clicked a reminder option indicting the time to fire
            int minutesFromRemindable = Reminder.reminderIntervalMinutesForIndex(which);

            return addOrUpdateReminderForRemindable(remindable, minutesFromRemindable, metricContext);
        }
    }

    protected boolean addOrUpdateReminderForRemindable(final IRemindable remindable, final int minutesFromRemindable, TrackedParameterContext metricContext) {
        boolean success = false;
        if (remindable != null && Event.getSelectedEvent() != null) {
            // A zero or negative offset means no reminder, so any existing one is removed instead.
            if (minutesFromRemindable <= 0) {
                // if the fire time is minutesFromRemindable or before do not create
                // delete any reminder present.
                success = removeReminderForRemindable(remindable, metricContext);
            } else {
                Reminder reminder = Reminder.reminderForRemindable(remindable);
                Date fireDate = fireDateForRemindableWithOffset(remindable, minutesFromRemindable);
                if (null == reminder) {
                    // Analytics records only newly created reminders; the offset is logged in
                    // seconds, e.g. 15 minutes gives "900".
                    AnalyticsEngine.logEventReminderSet(metricContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_CREATED, Integer.toString(minutesFromRemindable * 60), remindable.getTableName(), remindable.getOid());
                }
                if (reminder == null) {
                    reminder = new Reminder(Event.getSelectedEventOid(), remindable, fireDate);
                    success = reminder.save() >= 0;
                } else {
                    reminder.updateWithRemindable(remindable, fireDate);
                    success = true;
                    // For an update the result of save() is not checked; success is assumed.
                    reminder.save();
                }
                if (success) {
                    AlarmManager am = (AlarmManager) ApplicationDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
                    registerAlarmForReminder(reminder, fireDate, am, Event.getSelectedEventTimeZone());
                }

            }
        }
        return success;
    }

    protected boolean removeReminderForRemindable(IRemindable remindable, TrackedParameterContext metricContext) {
        boolean failed = false;
        if (remindable != null) {
            Reminder reminder = Reminder.reminderForRemindable(remindable);
            if (reminder != null) {
                // Offset in seconds between session start and fire time, e.g. 30 minutes earlier
                // gives 1800.
                long timeOffSetInSec = (reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime()) / 1000;
                AnalyticsEngine.logEventReminderSet(metricContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_REMOVED, String.valueOf(timeOffSetInSec), remindable.getTableName(), remindable.getOid());
                // Deleting anything other than exactly one row counts as a failure.
                if (reminder.delete() != 1) {
                    failed = true;
                }
                AlarmManager am = (AlarmManager) ApplicationDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
                if(am != null) {
                    am.cancel(getPendingIntentForReminder(reminder));
                }
            }
        }
        // Returns true on failure, unlike addOrUpdateReminderForRemindable, which returns true on
        // success.
        return failed;
    }

    /**
     * Establish the alarms on the device.
     */
    public void registerAlarmsForAllRemindersForEvent(final String eventOid) {
        if (eventOid == null) {
            CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: can't register alarms without selected event.");
        } else {
            Event event = Event.findFirstByOid(Event.class, eventOid);

            if (event != null) {
                String inputTimeZone = event.getTimeZone();
                final TimeZone tz = TimeZone.getTimeZone(inputTimeZone);
                AlarmManager am = (AlarmManager) ApplicationDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // This event's reminder alarms are cancelled first; alarms of other events
                    // stay scheduled.
                    List<Reminder> allReminders = SyncObject.allObjectsOfClass(Reminder.class, new DBContext.EventDb(eventOid));
                    for (Reminder r : allReminders) am.cancel(getPendingIntentForReminder(r));
                    final Date currentTime = new Date();
                    if (!allReminders.isEmpty()) {
                        for (Reminder r : allReminders) {
                            Date fireDate = r.getFireDate(tz);
                            if (fireDate == null) {
                                CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: reminder has no fire date! reminder=" + r);
                                continue;
                            }
                            Calendar now = Calendar.getInstance(tz);
                            now.setTime(currentTime);
                            Calendar fd = Calendar.getInstance(tz);
                            fd.setTime(fireDate);
                            int result = fd.compareTo(now);
                            // Fire times already in the past are skipped; a fire time equal to now
                            // is still registered.
                            if (result >= 0) registerAlarmForReminder(r, fireDate, am, tz);
                        }
                    }
                }
            }
        }
    }

    protected void removeAllReminderAlarms(AlarmManager am) {
        if (am != null) {
            List<Reminder> reminders = SyncObject.allObjectsOfClass(Reminder.class);
            if (reminders != null) {
                for (Reminder r : reminders) {
                    am.cancel(getPendingIntentForReminder(r));
                }
            }
        }
    }

    /**
     * Setup the alarm for a reminder at the given fire date and time zone. This method assumes that the fire date is properly calculated.
     *
     * @param reminder the reminder
     * @param fireDate the date the reminder alarm should fire at
     */
    protected void registerAlarmForReminder(Reminder reminder, Date fireDate, AlarmManager am, TimeZone tz) {
        if (reminder != null && fireDate != null && am != null) {
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(fireDate);
            // RTC_WAKEUP uses absolute wall-clock millis, so the zone of the Calendar does not
            // change the instant; the alarm wakes the device.
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), getPendingIntentForReminder(reminder));
        }
    }

    /**
     * Get an intent for a given reminder
     *
     * @param reminder the reminder to get the intent for
     * @return the intent corresponding to the reminder
     */
    protected Intent getIntentForReminder(Reminder reminder) {
        Intent pushIntent = null;
        if (reminder != null) {
            // The data URI carries the record oid, table name and event oid, so each reminder
            // produces a distinct intent under intent matching; that is what lets cancel() find
            // the alarm for one reminder while request code 0 is shared.
            pushIntent = new Intent(reminderFire);
            pushIntent.addCategory(reminderCategory);
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(ApplicationDelegate.getContext().getString(R.string.cc_url_scheme_case_sensitive));
            uriBuilder.authority(ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_reminder_host));
            uriBuilder.appendQueryParameter("entity_record_oid", reminder.getEntityRecordOid());
            uriBuilder.appendQueryParameter("entity_table_name", reminder.getEntityTableName());
            // The event oid comes from the reminder, so the URI does not depend on which event
            // is selected when this runs.
            uriBuilder.appendQueryParameter("event_oid", reminder.getEventOid());
            Uri uri = uriBuilder.build();
            pushIntent.setData(uri);
            addReminderToIntentExtras(reminder, pushIntent);
        }
        return pushIntent;
    }

    /**
     * Add the reminder to the extras in an Intent
     *
     * @param reminder Reminder to add
     * @param intent   The Intent we are adding to
     */
    
    protected void addReminderToIntentExtras(Reminder reminder, Intent intent) {
        // Reminders without an event oid get no extra, and the receiver then logs that no reminder
        // data was found.
        if (reminder != null && reminder.getEventOid() != null) {
            byte[] reminderByte = ParcelableUtility.toByteArray(reminder);
            intent.putExtra("reminderOid", reminderByte);
        }
    }

    /**
     * Retrieve the reminder from the extras in an intent
     *
     * @param intent The intent to retrieve from
     * @return The reminder in the intent
     */
    
    protected static Reminder getReminderFromIntentExtras(Intent intent) {
        Reminder r = null;
        if (intent != null && intent.getExtras() != null) {
            // The extra key says oid but holds the whole reminder as parcel bytes.
            byte[] reminderByte = intent.getByteArrayExtra("reminderOid");
            r = ParcelableUtility.toParcelable(reminderByte, Reminder.CREATOR);
        }
        return r;
    }

    /**
     * Get a pending intent for a given reminder.
     *
     * @param reminder Get an intent for the reminder
     * @return The corresponding PendingIntent
     */
    
    protected PendingIntent getPendingIntentForReminder(Reminder reminder) {
        Intent remindersIntent = getIntentForReminder(reminder);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, so rescheduling a
        // reminder carries its latest data.
        return PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, remindersIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds and shows a notification for the given reminder.
     *
     * @param reminder - The reminder to use in building the notification.
     * @param context - The Context from which the notification is called (e.g. MainActivity)
     * @param data - Data to be passed via the intent
     * @param categories - The categories to add to the broadcast intent.
     */
    
    protected void buildAndShowNotification(Reminder reminder, Context context, Uri data, Set<String> categories) {
        if (reminder != null && context != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(reminder.getReminderTitle());
            builder.setContentText(reminder.getReminderText());
            builder.setSmallIcon(com.pelnenix.appRlu4oSX2JZ.R.drawable.ic_stat_notify_pelnenix);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_EVENT);
            Notification notification = builder.build();
            PendingIntent pendingIntent = getTapReminderIntent(reminder, context, data, categories);
            if (pendingIntent != null) {
                notification.contentIntent = pendingIntent;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The id comes from the reminder oid, so a repeat fire replaces that reminder's
                // notification rather than adding another.
                notificationManager.notify(reminder.getOid().hashCode(), notification);
            }
        }
    }

    /**
     * Gets the pending intent used as the target of the notification taps.
     *
     * @param reminder   the reminder for the notification
     * @param context    the calling context
     * @param data       the Uri associated with the intent
     * @param categories the categories associated with the intent
     * @return a pending intent for the notification
     */
    private PendingIntent getTapReminderIntent(Reminder reminder, Context context, Uri data, Set<String> categories) {
        if (reminder == null) {
            return null;
        } else {
            // The tap intent reuses the fired intent's URI and categories, so taps on different
            // reminders resolve to different pending intents.
            Intent tapIntent = new Intent(reminderOpened);
            addReminderToIntentExtras(reminder, tapIntent);
            if (data != null) {
                tapIntent.setData(data);
            }
            if (categories != null) {
                for (String category : categories) {
                    tapIntent.addCategory(category);
                }
            }
            return PendingIntent.getBroadcast(context, 0, tapIntent, 0);
        }
    }

    /**
     * Get date/time at which a remindable should trigger a reminder using a number of minutesFromRemindable prior to its starting time.
     *
     * @param remindable         input remindable
     * @param minutesFromRemindable offset from the time the remindable starts
     * @return the date/time at which a reminder should trigger
     */
    public static Date fireDateForRemindableWithOffset(IRemindable remindable, int minutesFromRemindable) {
        Date reminderFireDate = null;
        if (remindable != null && remindable.getStartDatetime() != null) {
            // The sign of the offset is ignored; both 15 and -15 give a fire time 900000 ms before
            // the start.
            long milisecondsOfError = 60000L * Math.abs(minutesFromRemindable);
            reminderFireDate = new Date(remindable.getStartDatetime().getTime() - milisecondsOfError);
        }
        return reminderFireDate;
    }

    /**
     * Removes all the alarms for reminder present on the device.
     */
    public void removeAllAlarmsForLogOut() {
        AlarmManager am = (AlarmManager) ApplicationDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            removeAllReminderAlarms(am);
        }
    }
}
