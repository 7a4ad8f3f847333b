/*
 * Pages through a multi-level list query and presents its rows as a sectioned list. The
 * constructor builds a JavaScriptListQueryCursor from the template and bind variables. Each
 * loadWithMore call queries one page at the offset held in the MLLDefinition, appends that cursor
 * to the merge cursor, and extends the position tracker with section headers and data rows.
 * getItem maps a list position through the tracker to either a header string or a JSONObject row,
 * caching recent rows. getNextPage returns a clone with the offset moved forward, and closeCursor
 * or cleanDuplicate reset the loaded state so the list is rebuilt.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable  {
    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();

    private String listTitle;
    private ListTemplate listTemplate;
    private Map<String, Object> bindVariables;

    /**
     * Holds every page loaded so far; each loadWithMore call appends one more cursor to it.
     */
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
    /**
     * Carries the page offset and the total record count; loadWithMore fetches the total only
     * while it is below zero.
     */
    private MLLDefinition definition = new MLLDefinition();
    private JavaScriptListQueryCursor jsQueryCursor; //the internal jsQueryCursor used to run queries against the db
    /**
     * Caches parsed rows keyed by list position, not cursor position; once 20 positions are held,
     * adding a new one drops the oldest inserted.
     */
    private IndexedQueue activeCache = new IndexedQueue(20);

    /**
     * Create a JavaScriptListQueryCursorModel from a given ListTemplate and bind variable map.
     *
     * @param bindVariables A map where the keys represent the bind variable names and the values
     *                      represent the values with which the variables are bound
     */
    public JavaScriptListQueryCursorModel(ListTemplate listTemplate,
                                          Map<String, Object> bindVariables) {
        this.listTemplate = listTemplate;
        this.bindVariables = bindVariables;

        JavaScriptListQueryCursor jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        if(jsQueryCursor != null) {
            // The title comes from the query's list params under "title". It stays null when the
            // cursor could not be created or has no params, and equals then reports this model
            // unequal to every model.
            listTitle = (jsQueryCursor.getListParams() != null) ? (String)jsQueryCursor.getListParams().get("title") : null;
        }

        setJsQueryCursor(jsQueryCursor);
    }

    /**
     * Replaces a null map with an empty one on first use, so a model built with null bind
     * variables compares equal to one built with an empty map.
     */
    private Map<String, Object> getBindVariables() {
        if (bindVariables == null) {
            bindVariables = new HashMap<String, Object>();
        }
        return bindVariables;
    }

    public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
        return jsQueryCursor;
    }

    public void setJsQueryCursor(JavaScriptListQueryCursor jsQueryCursor) {
        this.jsQueryCursor = jsQueryCursor;
    }

    public String getListTitle() {
        return listTitle;
    }

    public String getTableName() {
        return  getJavaScriptQueryCursor() == null ? null :getJavaScriptQueryCursor().getTableName();
    }

    public ListTemplate getListTemplate() {
        return this.listTemplate;
    }

    @Override
    public void broadcastPageLoad() {
        // The state check keeps repeated calls from sending more than one page broadcast per load,
        // and the state switches to loading before the broadcast goes out.
        if(!getState().equals(Model.ModelState.loading)) {
            setState(Model.ModelState.loading);
            Intent intent = new Intent("com.pelnenix.listPageFired");
            intent.setData(getDetailListUri());
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void broadcastPageEnd() {
        // Sends the fully-loaded broadcast only when no page load is in progress.
        if(!getState().equals(Model.ModelState.loading)) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.listFullyLoaded"));
        }
    }

    @Override
    public Uri getDetailListUri() {
        Uri uri;
        Uri.Builder builder =  EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");
        // When the base builder renders as an empty string, the URI is built as is; otherwise the
        // template oid is appended as the last path segment.
        if(TextUtils.isEmpty(builder.toString())) {
            uri = builder.build();

        } else {
            builder.appendPath(listTemplate.getOid());
            uri = builder.build();
        }
        return uri;
    }

    @Override
    public PagedListLoader.PagedModel getNextPage() {
        PagedListLoader.PagedModel model = null;
        // Returns null when no more rows remain; otherwise returns a model from clone(), which
        // moves the definition offset forward by 25.
        if(hasMore()) {
            try {
                model = (PagedListLoader.PagedModel) clone();
            } catch (CloneNotSupportedException e) {
                CCLogger.error(TAG, "getNextPage: ", "this should never be reached for this class", e);
            }
        }
        return model;
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists").build();
    }

    @Override
    public boolean hasCursor() {
        return mergeCursor.getCount() > 0;
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    @Override
    public void closeCursor() {
        // Headers and tracker are cleared together with the cursor so no position points into
        // closed data, and needsReload makes hasMore report true so a reload is requested.
        mergeCursor.close();
        sectionHeaders.clear();
        tracker.clear();
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return mergeCursor != null && mergeCursor.isClosed();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JavaScriptListQueryCursorModel) {
            JavaScriptListQueryCursorModel that = (JavaScriptListQueryCursorModel) obj;
            // Two models match only when both have a non-null template and title that are equal,
            // and their bind variable maps are equal.
            return listTemplate != null && listTemplate.equals(that.getListTemplate()) &&
                    listTitle != null && listTitle.equals(that.getListTitle()) &&
                    bindVariablesMatch(that);
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        JavaScriptListQueryCursorModel model = (JavaScriptListQueryCursorModel) super.clone();
        // 25 is the page step, so each clone asks for the rows after the ones already requested.
        model.definition.setOffset(definition.getOffset() + 25);
        return model;
    }

    private boolean bindVariablesMatch(JavaScriptListQueryCursorModel that) {
        return that.getBindVariables().equals(getBindVariables());
    }

    @Override
    public int getCount() {
        // The count covers headers as well as data rows, since the tracker holds one entry per
        // list position.
        return tracker == null? 0: tracker.size();
    }

    @Override
    public Object getItem(int pos) {
        Object item = null;
        // Example: with sections A (2 rows) and B (1 row), positions 0 and 3 are headers mapping
        // to header indexes 0 and 1, and positions 1, 2 and 4 map to cursor rows 0, 1 and 2. A
        // data row is read from the cache first and only parsed from the merge cursor on a miss; a
        // closed cursor yields null.
        if(tracker != null && tracker.size() > pos) {
            int cursorPosition = tracker.get(pos);
            if(tracker.isData(pos) && !getMergeCursor().isClosed()) {
                //try grabbing from the cache first
                item = activeCache.get(pos);

                if(item == null) {
                    //load into cache
                    JSONObject listItem = jsQueryCursor.listItemResult(getMergeCursor(), cursorPosition);
                    item = listItem;
                    activeCache.add(pos, listItem);

                }
            } else if(tracker.isHeader(pos) && !getMergeCursor().isClosed()) {
                if(getSectionHeaderCount() > cursorPosition) {
                    item = getSectionHeaders().get(cursorPosition);
                }
            }
        }
        return item;
    }

    @Override
    public void loadWithMore(boolean loadAll) {
        if(jsQueryCursor != null) {
            // The total count and asset flag are computed only on the first load, while the total
            // is still negative; later pages reuse them.
            if (definition.getTotalRecordsCount() < 0) {
                jsQueryCursor.generateHasAssets();
                definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
            }
            // A failed query gives a null cursor, which initPositionTracker skips; the state still
            // becomes loaded.
            Cursor cursor = loadResults();

            if (!mergeCursor.add(cursor)) {
            }
            initPositionTracker(cursor);
            setState(Model.ModelState.loaded);
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;

        // error never reports more. loading and needsReload set the flag and fall through into
        // default, which can only set it as well, so they always report more. Other states report
        // more while fewer records than the total have been loaded.
        switch(getState()) {
            case error:
                break;
            case loading:
            case needsReload:
                hasMore = true;

            default:

                if (getRecordCount() < definition.totalRecordsCount) {
                    hasMore = true;
                }
                break;
        }

        return hasMore;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object item = getItem(position);
        // Header positions hold Strings and data positions JSONObjects, so this returns null for
        // data rows and out-of-range positions.
        return (item != null && item instanceof String)? (String)item: null;
    }

    @Override
    protected String stateToString() {
        String listLevel = listTemplate != null ? listTemplate.getListLevel() : "null";
        return super.stateToString() + String.format(", ListLevel=%s", listLevel);
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // Starts from super.clone, then gives the copy its own empty merge cursor, definition,
        // tracker, headers and cache in needsReload state, so it loads again from the first page
        // while keeping the template, title and bind variables.
        JavaScriptListQueryCursorModel clone = (JavaScriptListQueryCursorModel) super.clone();
        clone.mergeCursor = new MutableMergeCursor(null);
        clone.setState(Model.ModelState.needsReload);
        clone.definition = new MLLDefinition();
        clone.tracker = null;
        clone.sectionHeaders = new ArrayList<String>();
        clone.activeCache = new IndexedQueue(20);

        return clone;
    }

    private Cursor loadResults() {
        Cursor cursor = null;
        // Any exception is logged with the template and bind variables and turned into a null
        // cursor, so callers never see a query failure directly.
        try {
            if(getJavaScriptQueryCursor() != null) {
                cursor = getJavaScriptQueryCursor().queryResults(definition);
            }
        } catch (DatabaseException e) {
            CCLogger.error(
                    TAG,
                    "loadResults",
                    String.format(
                            "Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                            listTemplate,
                            bindVariables,
                            e.getLocalizedMessage()
                    ),
                    e
            );

        } catch (Exception e) {
            String errorMessage = String.format(
                    "Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                    listTemplate,
                    bindVariables,
                    e.getLocalizedMessage()
            );
            CCLogger.error(TAG, "loadResults", errorMessage, e);
        }

        return cursor;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads title, template and bundle in that order; bind values come back as strings, and
        // the query cursor is rebuilt only when a bundle was present.
        listTitle = in.readString();
        listTemplate = in.readParcelable(ListTemplate.class.getClassLoader());
        Bundle bundle = in.readBundle();
        bindVariables = new HashMap<String, Object>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                bindVariables.put(key, bundle.getString(key));
            }
            jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        }
    }

    private String sanitizeHeader(String header){
        // Only one-character headers are uppercased, so letter indexes such as "a" and "A"
        // collapse into one section; longer titles keep their case.
        return (header.length() == 1) ? header.toUpperCase(Locale.getDefault()) : header;
    }

    protected void initPositionTracker(Cursor cursor){
        if(cursor != null) {
            if(tracker == null) {
                tracker = new PositionTracker();
            }
            List<String> sectionHeaders = getSectionHeaders();
            int resultCount = cursor.getCount();
            // Data indexes start after the rows already tracked, because each page's cursor is
            // appended after earlier ones in the merge cursor.
            int dataStart = tracker.getDataCount();
            for(int i = 0; i < resultCount; i++) {
                JSONObject item = jsQueryCursor.listItemResult(cursor, i);
                String sectionHeader = getSectionHeader(item);
                // A header is added when none exists yet or the title differs, ignoring case, from
                // the last one; for titles "a", "a", "b" the tracker gets header 0, data 0, data
                // 1, header 1, data 2.
                if (sectionHeaders.isEmpty() || (!sectionHeaders.get(sectionHeaders.size()-1).equalsIgnoreCase(sectionHeader))) {
                    tracker.addHeader(sectionHeaders.size());
                    sectionHeaders.add(sectionHeader);
                }
                tracker.addData(dataStart + i);
            }
        }
    }

    private String getSectionHeader(JSONObject item) {
        return sanitizeHeader( (item != null) ? item.optString("sectionTitle", "") : "" );
    }

    public boolean hasAssets() {
        JavaScriptListQueryCursor jsCursor = getJavaScriptQueryCursor();
        return jsCursor == null ? false : jsCursor.hasAssets();
    }
}
