/*
 * Reads the HTTP retry rows stored for one event from a content provider and exposes each row as
 * HttpRequestDetails. entries queries the event's URI and copies every row into its own
 * ContentValues. The accessors read columns from that copy, and delete removes the row with the
 * same oid under the same event URI.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps a single stored HTTP retry entry of an event
 * and provides an easy way to access all the information provided.
 *
 */
public final class CachedHttpRetry implements HttpRequestDetails {
	private static final String TAG = CachedHttpRetry.class.getSimpleName();
	
	private final String eventOid;
	private ContentValues contentValues;
	
	/**
	 * Returns Collections.emptyList(), which cannot be added to, when the query yields a null
	 * cursor or no rows. The finally block closes the cursor on every path, including exceptions.
	 */
	public static List<CachedHttpRetry> entries(Context context, String eventOid) {
        Cursor cursor = context.getContentResolver().query(HttpRetryContentProvider.getUri(eventOid).build(), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                List<CachedHttpRetry> cachedRetries = new ArrayList<>(cursor.getCount());

                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    cachedRetries.add(new CachedHttpRetry(eventOid, values));
                } while (cursor.moveToNext());

                return cachedRetries;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

		return Collections.emptyList();
	}
	
	private CachedHttpRetry(String eventOid, ContentValues contentValues) {
		this.eventOid = eventOid;
		this.contentValues = contentValues;
	}
	
	@Override
	public int httpMethod() {
        // getAsInteger yields null when the column is absent or cannot be converted, and unboxing
        // that null into the int return throws a NullPointerException.
        return this.contentValues.getAsInteger("httpMethod");
	}
	
	@Override
	public String url() {
        return this.contentValues.getAsString("url");
	}

    @Override
    public JSONObject body() {
        return getAsJSONObject("body");
    }

    @Override
    public JSONObject context() {
        return getAsJSONObject("context");
    }

    /**
     * Returns null both when the column is absent and when it holds malformed JSON; only the
     * malformed case is logged.
     */
    private JSONObject getAsJSONObject(String key) {
        try {
            String result = this.contentValues.getAsString(key);
            if (result != null)
                return JSONObjectInstrumentation.init(result);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAsJSONObject", "Error decoding JSON for " + key, e);
        }

        return null;
    }

    public String oid() {
        return this.contentValues.getAsString("oid");
    }

    public String callbackClassName() {
        return this.contentValues.getAsString("callbackClassName");
    }
	
	private String eventOid() {
		return this.eventOid;
	}
	
	/**
	 * Delete the entry associated with this CachedHttpRetry object
	 * 
	 * @param context
	 */
	public void delete(Context context) {
        // The delete is scoped to this event's URI and selects rows by this entry's oid.
        context.getContentResolver().delete(getUri(eventOid()), "oid = ?", new String[] { this.oid() });
	}

    private static Uri getUri(String eventOid) {
        return HttpRetryContentProvider.getUri(eventOid).build();
    }
}
