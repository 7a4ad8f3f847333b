/*
 * Serves one named custom list from the custom_list_items table as a cursor-backed list model. The
 * cursor is opened lazily by buildData, from loadWithMore or from getItem when it is closed. Rows
 * are returned as JSONObjects. closeCursor releases the cursor and marks the model needsReload,
 * and cleanDuplicate gives a copy with no cursor.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for Data to drive a list view that is populated from custom_list_items table.
 *
 */
public class CustomListModel extends CursorModel<JSONArray> implements Cloneable {

    private static final String TAG = CustomListModel.class.getSimpleName();
    /**
     * Stays null until buildData runs with a non-empty listName.
     */
    private Cursor cursor;
    protected String listName;

    /**
     * The list name comes from the "listName" entry, and a null bundle leaves it null.
     */
    public CustomListModel(Bundle intent) {
        initialize(intent);
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public boolean hasMore() {

        // True until loadWithMore marks the model loaded, and true again after closeCursor.
        return (getState() == Model.ModelState.needsReload) ||
               (getState() == Model.ModelState.loading);
    }

    /**
     * Models compare by list name only. A model with a null name equals nothing, itself included.
     */
    @Override
    public boolean equals(Object o) {

        boolean equals = false;

        if(o instanceof CustomListModel) {

            CustomListModel that = (CustomListModel) o;
            if(this.listName != null && this.listName.equals(that.getListName())) {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public int getCount() {
        // Unlike getItem, this does not reopen the cursor, so it reports 0 until data is built.
        return (cursor != null && !isClosed()) ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {

        // A closed or missing cursor is rebuilt here, so an item can be read after closeCursor.
        if (isClosed()) {
            buildData();
        }

        JSONObject customEntry = null;
        if(hasCursor()) {
            // A position outside the cursor leaves the result null.
            if(cursor.moveToPosition(position)) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                customEntry = JSONHelper.contentValueToJSONObject(values);
            }

        }

        return customEntry;
    }

    @Override
    public void loadWithMore(boolean more) {

        buildData();
        setState(Model.ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected void initialize(Bundle intent) {

        if(intent != null) {
            setListName(intent.getString("listName"));
        }
    }

    private void buildData() {

        DatabaseQueryHelper database = StorageManager.getInstance().getDatabaseQueryHelper();

        if(!TextUtils.isEmpty(listName)) {
            // pk is aliased to _id, the column name Android cursor adapters need. The list name is
            // bound as a parameter, and rows follow sort_index.
            cursor = database.cursorForRawQuery("SELECT pk AS _id, * FROM custom_list_items WHERE list_name = ? ORDER BY sort_index", new String[]{listName});
        }

    }

    @Override
    public boolean hasCursor() {
        return cursor != null;
    }

    @Override
    public void closeCursor() {
        if (hasCursor()) {
            cursor.close();
            cursor = null;
        }
        // The state is set to needsReload even when there was no cursor to close.
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {

        // Points at the "custom-lists" path for the currently selected event.
        Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "custom-lists");

        return builder.build();
    }

    public String getListName() {
        return listName;
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        CustomListModel model = null;
        model = (CustomListModel) super.clone();
        model.cursor = null;
        model.setState(Model.ModelState.needsReload);

        return model;
    }
}
