package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for a JSONArray that creates a cursor for the given query, and only
 * builds the actual JSONObjects in a lazy manner.
 */
public class QueryJSONArray extends JSONArray {

    private static final String TAG = QueryJSONArray.class.getSimpleName();
    private Cursor cursor;
    /**
     * Maps each JSON index to a cursor position; as built here, the mapping is the identity, one
     * entry per row.
     */
    private final SparseIntArray mappedIndexes = new SparseIntArray();

    public QueryJSONArray(String query, com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType) {
        // A null cursor gives an empty array.
        cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, dbContextType);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                mappedIndexes.put(i, i);
            }
        }
    }

    /**
     * Creates a JSON Object out of the row represented at the given index. Returns null
     * once the underlying cursor has been closed.
     */
    @Override
    public JSONObject optJSONObject(int index) {
        // Any access after close() returns null.
        if (cursor == null) return null;
        int indexAt = mappedIndexes.get(index, -1);
        if (indexAt == -1) {
            return null;
        }

        // Moves the shared cursor, so calls from more than one thread would interfere with each
        // other.
        cursor.moveToPosition(indexAt);
        ContentValues row = new ContentValues();
        //populate content values with the given cursor
        DatabaseQueryHelper.cursorRowToContentValues(cursor, row);

        Set<Map.Entry<String, Object>> values = row.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = values.iterator();
        JSONObject jsonObject = new JSONObject();
        while(iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    /**
     * @return the number of rows we are wrapping.
     */
    @Override
    public int length() {
        // Gives the row count captured at construction, and keeps returning it after close().
        return mappedIndexes.size();
    }

    /**
     * Close the underlying cursor.
     */
    public void close(){
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }
        cursor = null;
    }
}
