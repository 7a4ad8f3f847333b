/*
 * Wraps one achievement's title, points, tip text and uid in a ValueStore, built either from
 * database values or from explicit arguments. Parcelable serializes those same four fields. Static
 * parse turns a server JSON array into ContentValues rows for storage, and load reads one row back
 * by event and uid through the content provider. Display helpers derive the points label, an
 * on-screen duration scaled to text length, and whether the uid is on the toast list.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements Parcelable {

    /**
     * These ids will cause the achievement to show in a toast
     */
    private static final List<String> toastAchievements;
    private ValueStore values = new ValueStore();

    static {
        // Only ids added here make getDisplayType return 0; every other uid, including generated
        // ones, returns 1.
        toastAchievements = new ArrayList<String>();
        toastAchievements.add("login-to-join-the-leaderboard");
    }

    /**
     * Used for individual records loaded from the database.
     */
	public Achievement(ContentValues values) {
        this.values.setValues(values);
	}

    /**
     * Used for dynamically generated achievements.
     */
    public Achievement(String title, int points, String tip, String uid) {
        ContentValues values = new ContentValues(4);

        values.put("completion_title", title);
        values.put("points", points);
        values.put("completion_text", tip);
        // A null uid gets a fresh random UUID, so parceled copies of an achievement created
        // without a uid keep that generated value rather than null.
        values.put("uid", uid == null ? UUID.randomUUID().toString() : uid);

        this.values.setValues(values);
    }

    public String getTitle() {
        return values.getAsString("completion_title");
    }

	public int getPoints() {
        // Unboxes the stored Integer, so the "points" key must have been set.
        return values.getAsInteger("points");
	}

	public String getDisplayPoints() {
		// Uses the default locale's grouping, e.g. 1234 becomes "+1,234" under US formatting.
		return "+" + NumberFormat.getInstance().format(this.getPoints());
	}

	public String getTip() {
        return values.getAsString("completion_text");
	}

    public String getUid() {
        return values.getAsString("uid");
    }

    /**
     * @return the amount of time in milliseconds that this achievement should
     * display for based on the length of its content.  Returns at least 3 seconds.
     */
	public long getDisplayTime() {
		final float TIME_PER_CHARACTER = 0.07f;
        // Counts the characters of the title, points label and tip at 70 ms each. For example, 60
        // characters give 4200 ms, while 30 characters give 2100 ms and are raised to the 3000 ms
        // floor, so only 43 or more characters exceed it.
        return Math.max(3000, (long) ((this.getTitle() + this.getDisplayPoints() + this.getTip()).length() * TIME_PER_CHARACTER * 1000));
	}

    /**
     * Builds one row per array element, each tagged with eventOid; any element missing one of the
     * required keys throws JSONException and no rows are returned.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        ContentValues[] values = new ContentValues[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject achievement = json.getJSONObject(i);

            values[i] = new ContentValues(8);

            values[i].put("event_oid", eventOid);
            values[i].put("uid", achievement.getString("uid"));
            values[i].put("category_uid", achievement.getString("category_uid"));
            values[i].put("name", achievement.getString("name"));

            values[i].put("completion_title", achievement.getString("completion_title"));
            values[i].put("completion_text", achievement.getString("completion_text"));
            values[i].put("points", achievement.getInt("points"));
            values[i].put("position", achievement.getInt("position"));
        }
        return values;
    }

    public static Achievement load(ContentResolver contentResolver, String eventOid, String uid) {

        final String[] selection = new String[]{
                "completion_title",
                "points",
                "completion_text",
                "uid"
        };
        final String where = "event_oid = ? and uid = ?";
        final String[] whereArgs = new String[]{eventOid, uid};

        Achievement result = null;


        Cursor cursor = contentResolver.query(
                GameContentProvider.getUri("achievements"),
                selection,
                where, whereArgs, null
        );

        try {
            // Only the first matching row is used; with no row or a null cursor the method returns
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(4);

                DatabaseUtils.cursorStringToContentValues(cursor, "completion_title", values);
                DatabaseUtils.cursorIntToContentValues(cursor, "points", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "completion_text", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "uid", values);

                result = new Achievement(values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public int getDisplayType() {
        String uid = getUid();
        // 0 shows a toast, 1 the achievement page
        return toastAchievements.contains(uid) ? 0 : 1;
    }

	// ====== PARCELABLE METHODS ========
	
	Achievement(Parcel in) {
		// Reads fields in the same order writeToParcel writes them (title, points, tip, uid);
		// changing either order without the other scrambles the fields.
		this(in.readString(), in.readInt(), in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getTitle());
		dest.writeInt(this.getPoints());
		dest.writeString(this.getTip());
        dest.writeString(this.getUid());
	}

	/** Creator */
	public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {

		@Override
		public Achievement createFromParcel(Parcel source) {
			return new Achievement(source);
		}

		@Override
		public Achievement[] newArray(int size) {
			return new Achievement[size];
		}
	};


}
