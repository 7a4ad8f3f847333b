/*
 * Loads lightweight session rows from the local database and carries them between components as a
 * Parcelable. Each row holds an oid, a name, start and end times and a joined presenter list.
 * getSessions picks one of three queries by SessionType and walks the result cursor. For every
 * session it then runs a second query to collect its presenters' full names. The Parcel form
 * writes the three strings, then the two dates as epoch milliseconds with -1 for a missing date,
 * and the Parcel constructor reads them back in the same order.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionRow implements Parcelable {

	/**
	 * SessionType, specify the type of session requested
	 */
	public static enum SessionType {
		SUBSESSION, // subsessions
		RELATED, // related sessions
		PRESENTING; // sessions a person is presenting
	}

	private String oid, name, presenterList;
	private Date startTime, endTime;

	public SessionRow() {
		super();
	}

	/**
	 * Reads in writeToParcel's order: oid, name, presenter list, then start and end as longs. A -1
	 * long becomes a null Date, and any other value becomes a Date that many milliseconds after
	 * the epoch.
	 */
	public SessionRow(Parcel incomingParcel) {
		oid = incomingParcel.readString();
		name = incomingParcel.readString();
		presenterList = incomingParcel.readString();

		long incomingDate = incomingParcel.readLong();
		if (incomingDate != -1) {
			startTime = new Date(incomingDate);
		}
		else {
			startTime = null;
		}

		incomingDate = incomingParcel.readLong();
		if (incomingDate != -1) {
			endTime = new Date(incomingDate);
		}
		else {
			endTime = null;
		}
	}

	/**
	 * Create a list of sessions of the given type for the given oid
	 *
	 * @param sessionType type of session: subsession, related or presenting
	 * @param oid oid for the associated activity, or for the person when presenting
	 * @return List<SessionRow>, a list containing the matching sessions
	 */
	public static List<SessionRow> getSessions(SessionType sessionType, String oid) {
		// Returned empty, not null, when the query yields no rows.
		List<SessionRow> sessionRowList = new ArrayList<SessionRow>();
		DatabaseQueryHelper dbHelper = StorageManager.getInstance().getDatabaseQueryHelper();

		// The loop below reads these four columns back by name, so every query branch has to
		// project them.
		String projectionStrings = String.format("%s, %s, %s, %s ", "oid", "name", "start_datetime", "end_datetime");

		// Sorts by start time, then by name ignoring case, then by end time. For example, two
		// sessions both starting at 10:00 named 'beta' and 'Alpha' come out with Alpha first.
		String orderByString = "datetime(start_datetime) ASC, name COLLATE NOCASE ASC, datetime(end_datetime) ASC ";

		Cursor cursor = null;
		String queryString;
		switch (sessionType) {
			case SUBSESSION:
				// Subsessions are the activities whose parent_activity_oid equals the given oid.
				queryString = String.format("SELECT %s FROM %s WHERE %s=? ORDER by %s", projectionStrings, "activities", "parent_activity_oid", orderByString);
				cursor = dbHelper.cursorForRawQuery(queryString, new String[] {oid});
				break;
			case RELATED:
				// Related sessions come from v_related_activities: rows whose activity_oid_one is
				// the given oid supply activity_oid_two, aliased as oid, and those activities are
				// returned.
				queryString = String.format("SELECT %s FROM %s WHERE oid IN (SELECT %s oid FROM %s WHERE %s=?) ORDER by %s", projectionStrings, "activities", "activity_oid_two", "v_related_activities", "activity_oid_one", orderByString);
				cursor = dbHelper.cursorForRawQuery(queryString, new String[] {oid});
				break;
			case PRESENTING:
				String whereString = String.format("oid IN (SELECT %s oid FROM %s WHERE %s=?)", "activity_oid", "presenters", "person_oid");
				// Presented sessions are activities listed in presenters for the given person oid.
				// This branch goes through cursorForQuery with the EVENT database context instead
				// of a raw query.
				cursor = dbHelper.cursorForQuery("activities", new String[] {"oid", "name", "start_datetime", "end_datetime"}, whereString, new String[] {oid}, null, orderByString, null, DBContext.DBContextType.EVENT);
				break;
			default:
				break;
		}

		try {
			// moveToFirst returns false on an empty result, so an empty cursor leaves the list
			// empty.
			if (cursor != null && cursor.moveToFirst()) {
				// One buffer is reused for every session; it is cleared after each join so names
				// never carry over to the next session.
				List<String> presenters = new ArrayList<String>();
				do {
					SessionRow sessionRow = new SessionRow();
					sessionRow.setOid(cursor.getString(cursor.getColumnIndex("oid")));
					sessionRow.setName(cursor.getString(cursor.getColumnIndex("name")));
					String startTimeString = cursor.getString(cursor.getColumnIndex("start_datetime"));
					// Start and end strings are both parsed in the selected event's time zone.
					sessionRow.setStartDatetime(SyncDateHelper.getDate(startTimeString, Event.getSelectedEventTimeZone()));
					String endTimeString = cursor.getString(cursor.getColumnIndex("end_datetime"));
					sessionRow.setEndDatetime(SyncDateHelper.getDate(endTimeString, Event.getSelectedEventTimeZone()));

					String sessionOid = sessionRow.getOid();

					// Presenters for this session are joined through people by person_oid and
					// ordered by sort_order_key, so the joined string follows that order.
					String presentersQuery = String.format("SELECT %s, %s, %s FROM people, presenters WHERE people.oid=presenters.person_oid AND presenters.activity_oid=? ORDER by %s", "first_name", "last_name", "display_name", "sort_order_key");
					Cursor presentersCursor = dbHelper.cursorForRawQuery(presentersQuery, new String[] {sessionOid});
					try {
						if (presentersCursor != null && presentersCursor.moveToFirst()) {
							do {
								String firstName = presentersCursor.getString(presentersCursor.getColumnIndex("first_name"));
								String lastName = presentersCursor.getString(presentersCursor.getColumnIndex("last_name"));
								String displayName = presentersCursor.getString(presentersCursor.getColumnIndex("display_name"));
								FullName fullName = new FullName(firstName, lastName, displayName, 200);
								String fullNameString = fullName.toString();
								presenters.add(fullNameString);
							} while (presentersCursor.moveToNext());

							// Joins names with a comma and a space, so names A and B give "A, B".
							// A session with no presenters never reaches this line and keeps a
							// null presenter list.
							sessionRow.setPresenterList(TextUtils.join(", ",presenters));
							presenters.clear();
						}
					}
					finally {
						// Each presenter cursor is closed in its own finally, before the next
						// session row is read.
						if (presentersCursor != null) {
							presentersCursor.close();
						}
					}

					sessionRowList.add(sessionRow);
				} while (cursor.moveToNext());
			}
		}
		finally {
			// Closes the outer cursor even when reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return sessionRowList;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getPresenterList() {
		return presenterList;
	}

	public void setPresenterList(String presenterList) {
		this.presenterList = presenterList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDatetime() {
		return startTime;
	}

	public void setStartDatetime(Date datetime) {
		this.startTime = datetime;
	}

	public Date getEndDatetime() {
		return endTime;
	}

	public void setEndDatetime(Date datetime) {
		this.endTime = datetime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(oid);
		dest.writeString(name);
		dest.writeString(presenterList);
		// A null date is written as -1 so that the reader restores it as null.
		dest.writeLong(startTime != null ? startTime.getTime() : -1);
		dest.writeLong(endTime != null ? endTime.getTime() : -1);
	}

	public static final Creator<SessionRow> CREATOR = new Creator<SessionRow>() {
		public SessionRow createFromParcel(Parcel in) {
			return new SessionRow(in);
		}

		public SessionRow[] newArray(int size) {
			return new SessionRow[size];
		}
	};
}
