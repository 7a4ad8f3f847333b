/*
 * Declares what reminder code needs from a record: where it is stored, when it starts, and the
 * notification's title and text. It extends Parcelable, so a record can be passed in a Bundle or
 * an Intent.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * A record a reminder can be set for (a session or a schedule item).
 */
public interface IRemindable extends Parcelable {

    /**
     * @return the table the record is stored in
     */
    String getTableName();

    /**
     * The record's oid, read together with getTableName.
     */
    String getOid();

    /**
     * @return when the record starts; the reminder fires an offset before this
     */
    Date getStartDatetime();

    /**
     * @return the title shown in the reminder notification
     */
    String getReminderTitle();

    /**
     * @return the text shown in the reminder notification
     */
    String getReminderText();
}
