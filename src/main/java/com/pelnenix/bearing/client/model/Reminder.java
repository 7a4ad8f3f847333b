package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Defines a reminder. Reminders are set for Sessions upon user request. A reminder associated with a session will fire
 * N minutes before the sessions' associated startDatetime.
 * <p/>
 * The Reminder class manages the "offset" between the fireDate and the session's startDateTime.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject implements Parcelable {
    /**
     * Besides the stored columns, reminderTitle is a transient field that is carried through
     * Parcels only.
     */
    private static final String TAG = Reminder.class.getSimpleName();

    private String reminderTitle;

    public Reminder() {
        super();
    }

    public Reminder(Parcel in) {
        readFromParcel(in);
    }

    /**
     * remindable must be non-null; its table, oid, start time, title and text are copied at
     * construction time.
     */
    public Reminder(String eventOid, IRemindable remindable, Date fireDate) {
        this.setEntityTableName(remindable.getTableName());
        this.setEntityRecordOid(remindable.getOid());
        this.setStartDatetime(remindable.getStartDatetime());
        this.setReminderTitle(remindable.getReminderTitle());
        this.setReminderText(remindable.getReminderText());
        this.setFireDate(fireDate);
        this.setEventOid(eventOid);
    }

    @Override
    public String toString() {
        return getFormattedValues("entity_table_name", "entity_record_oid");
    }

    /**
     * Two reminders are equal when both entity oid and table name match and the other reminder's
     * values are non-null. hashCode is not overridden alongside this, so hash-based collections
     * may not match equal reminders.
     */
    @Override
    public boolean equals(Object o) {
        boolean toReturn = false;

        if (o instanceof Reminder) {
            Reminder that = ( Reminder ) o;

            toReturn = true;
            if (that.getEntityRecordOid() == null || !that.getEntityRecordOid().equals(this.getEntityRecordOid())) {
                toReturn = false;
            }
            if (that.getEntityTableName() == null || !that.getEntityTableName().equals(this.getEntityTableName())) {
                toReturn = false;
            }


        } else {
            toReturn = super.equals(o);

        }
        return toReturn;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("reminder_text", String.class);
        toReturn.put("fire_date", Date.class);
        toReturn.put("viewed", Boolean.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("notification_state", String.class);
        toReturn.put("event_oid", String.class);
        return toReturn;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    public String getReminderText() {
        return getAsString("reminder_text");
    }

    public void setReminderText(String reminderText) {
        put("reminder_text", reminderText);
    }

    public Date getFireDate() {
        return getAsEventDate("fire_date");
    }

    public Date getFireDate(TimeZone tz) {
        return getDateForTimezone("fire_date", tz);
    }

    /**
     * Sets the fire date for this reminder. Note, the fire date should be in the same the events time zone.
     *
     * @param fireDate
     *         The fire date.
     */
    public void setFireDate(Date fireDate) {
        // Stored in the event's time zone; getFireDate reads it back in the same zone.
        putEventTimeZone("fire_date", fireDate);
    }

    /**
     * Indicates if this reminder has been viewed.
     *
     * @param viewed
     *         Indicates if the reminder has been viewed.
     */
    public void setViewed(boolean viewed) {
        put("viewed", viewed);
    }

    /**
     * Retrieves the start date time for this reminder.
     *
     * @return The start date time.
     */
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    /**
     * Sets the Start DateTime for the object requested to be reminded about.
     *
     * @param startDatetime
     *         The start date time.
     */
    public void setStartDatetimeLocal(Date startDatetime) {

        this.putEventTimeZone("start_datetime", startDatetime);

    }

    /**
     * Automatically converts start date to event time zone.
     *
     * @param startDatetime
     *         The start date time.
     */
    public void setStartDatetime(Date startDatetime) {

        this.putEventTimeZone("start_datetime", startDatetime);

    }

    /**
     * Retrieves the notification state for this reminder.
     *
     * @return The notification state.
     */
    public String getNotificationState() {
        return getAsString("notification_state");
    }

    /**
     * Sets the notification state for this reminder.
     *
     * @param state
     *         The state to set against this reminder's notification.
     */
    public void setNotificationState(String state) {
        put("notification_state", state);
    }

    /**
     * Retrieves the OID for the Event associated with this reminder.
     *
     * @return The event OID.
     */
    public String getEventOid() {
        return getAsString("event_oid");
    }

    /**
     * Sets the event OID for this reminder.
     *
     * @param eventOid
     *         The event to associate this reminder with.
     */
    public void setEventOid(String eventOid) {
        put("event_oid", eventOid);
    }

    /**
     * If present, retrieves a user-friendly name for this remindable.
     *
     * @return The user-friendly name.
     */
    public String getReminderTitle() {

        // first, if we are not initialized then we need to get the Title from  remindable

        if (reminderTitle == null) {
            // When no title is set, each call looks it up again in the database through the
            // remindable, and nothing is cached.
            IRemindable remindable = getRemindable();
            if (remindable != null)
                return remindable.getReminderTitle();

        }
        return reminderTitle;
    }

    /**
     * Sets the user-friendly display name.
     *
     * @param reminderTitle
     *         The value of the display name.
     */
    public void setReminderTitle(String reminderTitle) {
        this.reminderTitle = reminderTitle;
    }


    /**
     * Updates this reminder to reflect changes in an IRemindable object.
     */
    public void updateWithRemindable(IRemindable remindable, Date fireDate) {
        setEntityTableName(remindable.getTableName());
        setEntityRecordOid(remindable.getOid());
        // Copies the raw start_datetime value from the remindable instead of going through
        // setStartDatetime.
        this.copyDateValueFromSyncObject((SyncObject)remindable, "start_datetime", "start_datetime");
        setReminderText(remindable.getReminderText());
        setReminderTitle(remindable.getReminderTitle());
        setFireDate(fireDate);
    }

    /**
     * Checks whether a reminder exists for the provided remindable.
     *
     * @param remindable
     *         The remindable to check for existence of.
     *
     * @return True if a reminder exists.
     */
    public static boolean reminderExistsFor(IRemindable remindable) {
        Reminder existingReminder = reminderForRemindable(remindable);
        return (existingReminder != null);

    }

    /**
     * Retrieves the reminder for the requested IRemindable.
     *
     * @param remindable
     *         The remindable to retrieve a reminder for.
     *
     * @return The reminder, or null if non was found.
     */
    static public Reminder reminderForRemindable(IRemindable remindable) {
        Reminder existingReminder = null;

        if (remindable != null && remindable.getOid() != null) {
            // Matches on entity oid only and ignores the table name, unlike equals, so a schedule
            // item and a session sharing an oid would collide.
            existingReminder = findFirstByCriteria(Reminder.class, "entity_record_oid = ?", remindable.getOid());
            if (existingReminder != null)
                //set transient object
                existingReminder.setReminderTitle(remindable.getReminderTitle());
        }
        return existingReminder;
    }

    /**
     * Retrieves the related remindable object.
     *
     * @return The related remendable object.
     */
    public IRemindable getRemindable() {
        IRemindable toReturn = null;

        // All three values are needed; the event oid selects which event database to search.
        if (getEntityRecordOid() != null && getEntityTableName() != null && getEventOid() != null) {
            Class<? extends SyncObject> remindableClass;
            // Any table other than "schedule_items" is treated as a session.
            if (getEntityTableName().equals("schedule_items")) {
                remindableClass = ScheduleItem.class;
            } else {
                remindableClass = Session.class;
            }
            toReturn = (IRemindable) findFirstByOid(remindableClass, getEntityRecordOid(),
                    new com.pelnenix.bearing.client.util.db.DBContext.EventDb(getEventOid()));
        }
        return toReturn;
    }


    /**
     * Returns the number of minutes before a sessions' start that the reminder will go off.
     *
     * @param index
     *         integer that describes the quantity of the number of minutes an IRemindable will fire before it's start time.
     *
     * @return the desired offset in minutes.
     */
    public static int reminderIntervalMinutesForIndex(int index) {

        int toReturn = 0;
        // Index 1 through 4 maps to 5, 15, 30 and 60 minutes; any other index gives 0.
        switch (index) {
            case 1:
                toReturn =  5;
                break;
            case 2:
                toReturn =  15;
                break;
            case 3:
                toReturn =  30;
                break;
            case 4:
                toReturn =  60;
        }
        return toReturn;
    }

    /**
     * Iterates all reminders in the database, updates each from its remindable while keeping its offset from the
     * start time, and then re-registers the alarms for all reminders of the event.
     */
    public static void updateAllReminders(String eventOid) {
        // Loads every reminder in the current database, not just the ones for eventOid; only the
        // final alarm registration is limited to the event.
        List<Reminder> reminders = Reminder.allObjectsOfClass(Reminder.class);
        for (Reminder reminder : reminders) {
            IRemindable remindable = reminder.getRemindable();

            if (remindable != null) {
                Date fireDate = reminder.getFireDate();

                // getStartDatetime on the remindable must be non-null, or this throws.
                if (!remindable.getStartDatetime().equals(reminder.getStartDatetime())) {
                    // We need to adjust the new fire date based on the current offset from start date
                    int offSetInMinutes = DateUtility.differenceInMinutes(
                            reminder.getStartDatetime(),
                            reminder.getFireDate());

                    fireDate = ReminderManager.fireDateForRemindableWithOffset(remindable, offSetInMinutes);
                }

                reminder.updateWithRemindable(remindable, fireDate);
                try {
                    // A failing save is logged and skipped so the other reminders are still
                    // updated.
                    reminder.save();
                } catch (Exception e) {
                    String toLog = String.format("problem saving reminder %s!", reminder.getOid());
                    CCLogger.error(TAG, "updateAllReminders", toLog, e);

                }
            }
        }

        // Re-register the alarms for all reminders of this event.
        final ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
        // Alarms are registered after all the saves so that they use the updated fire dates.
        mgr.registerAlarmsForAllRemindersForEvent(eventOid);

    }

    // Parcelable
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        // Must come after the superclass data, matching the write order in writeToParcel.
        this.reminderTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.reminderTitle);
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
