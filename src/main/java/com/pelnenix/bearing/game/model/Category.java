/*
 * Holds a category's uid, name and position in a ValueStore, created from database values or from
 * explicit arguments. Static parse converts a server JSON array into ContentValues rows tagged
 * with the event, and loadForAchievementsList turns every row of a category cursor into a
 * Category.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    private ValueStore values = new ValueStore();

    /**
     * Used for individual records loaded from the database.
     */
    public Category(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Used for dynamically generated categories.
     */
    public Category(String uid, String name, int position) {
        ContentValues values = new ContentValues(3);

        values.put("uid", uid);
        values.put("name", name);
        values.put("position", position);

        this.values.setValues(values);
    }


    /**
     * Any element missing uid, name or position makes the whole call throw JSONException.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        ContentValues[] values = new ContentValues[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject category = json.getJSONObject(i);

            values[i] = new ContentValues(4);

            values[i].put("event_oid", eventOid);
            values[i].put("uid", category.getString("uid"));
            values[i].put("name", category.getString("name"));
            values[i].put("position", category.getInt("position"));
        }
        return values;
    }

    /**
     * An empty cursor yields an empty list. The loop moves the cursor from its first row to past
     * its last and does not close it, so the caller keeps ownership and must close it.
     */
    public static List<Category> loadForAchievementsList(Cursor categoryCursor) {
        List<Category> categories = new ArrayList<Category>(categoryCursor.getCount());


        if (categoryCursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues(3);

                DatabaseUtils.cursorStringToContentValues(categoryCursor, "uid", values);
                DatabaseUtils.cursorStringToContentValues(categoryCursor, "name", values);
                DatabaseUtils.cursorIntToContentValues(categoryCursor, "position", values);

                categories.add(new Category(values));
            } while (categoryCursor.moveToNext());
        }

        return categories;
    }

    public String getUid() {
        return values.getAsString("uid");
    }

    public String getName() {
        return values.getAsString("name");
    }

}
