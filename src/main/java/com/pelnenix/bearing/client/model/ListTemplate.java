/*
 * Holds a row of list_templates: a list name, a numeric level, a JavaScript template and its bind
 * variables, and is Parcelable. Templates sharing a list name form a chain by level.
 * findByListName fetches a name and level, and nextListTemplate looks up the current level plus
 * one, caching the hit on the instance. hasMoreLevels caches whether that next row exists. The two
 * cache fields are not among the stored columns.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Row of the 'list_templates' table.
 */
@SuppressWarnings("unused")
@DatabaseTable(tableName=ListTemplate.TABLE_NAME)

public class ListTemplate extends SyncObject implements Parcelable {

    public static final String TABLE_NAME = "list_templates";
    public static final Parcelable.Creator<ListTemplate> CREATOR = new Parcelable.Creator<ListTemplate>() {
        public ListTemplate createFromParcel(Parcel in) {
            return new ListTemplate(in);
        }

        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };

    /**
     * Caches the next level's template. It stays null when no next row exists, so that lookup runs
     * again on each call.
     */
    private ListTemplate _nextListTemplate;
    /**
     * Null means not yet computed; 1 or 0 records whether a next level exists.
     */
    private Integer _hasMoreLevels;

    public ListTemplate() {
        super();
    }

    private ListTemplate(Parcel in) {
        super();
        // The stored columns are filled from the Parcel by readFromParcel.
        this.readFromParcel(in);
    }

    public String getListName() {
        return getAsString("list_name");
    }

    public void setListName(String val) {
        put("list_name", val);
    }

    public String getListLevel() {
        // The level is stored as an Integer but read back as a String, which is the form
        // findByListName and nextListTemplate pass on.
        return getAsString("list_level");
    }
    public void setListLevel(Integer val) {
        put("list_level", val);
    }

    public String getJavascriptTemplate() {
        return getAsString("javascript_template");
    }

    public void setJavascriptTemplate(String val) {
        put("javascript_template", val);
    }

    public String getBindVariables() {
        return getAsString("bind_variables");
    }

    public void setBindVariables(String val) {
        put("bind_variables", val);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" listName=" + this.getListName());
        sb.append(" listLevel=" + this.getListLevel());
        sb.append(" javascriptTemplate=" + this.getJavascriptTemplate());
        sb.append(" bindVariables=" + this.getBindVariables());
        return sb.toString();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("list_name", String.class);
        toReturn.put("list_level", Integer.class);
        toReturn.put("javascript_template", String.class);
        toReturn.put("bind_variables", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() { return propertyNamesAndTypes().keySet(); }

    @Override
    public Class<?> propertyType(String columnName) { return propertyNamesAndTypes().get(columnName); }

    public static ListTemplate findByListName(String listName, String listLevel) {
        ListTemplate theTemplate;
        if (!StringUtility.isNullOrEmpty(listName) && !StringUtility.isNullOrEmpty(listLevel)) {
            // LIKE treats % and _ in the name as wildcards, and SQLite matches ASCII letters
            // case-insensitively. Only the first matching row is returned.
            theTemplate = findFirstByCriteria(ListTemplate.class, "list_name LIKE ? AND list_level = ?", new String[] {listName, listLevel});
        } else {
            theTemplate = null;
        }
        return theTemplate;
    }

    public boolean hasMoreLevels() {
        // Computed once per instance; rows added later do not change the cached answer.
        if (_hasMoreLevels == null) {
            ListTemplate nextListTemplate = nextListTemplate();
            if (nextListTemplate != null) {
                _hasMoreLevels = 1;
            } else {
                _hasMoreLevels = 0;
            }
        }
        return _hasMoreLevels == 1;

    }

    public ListTemplate nextListTemplate() {
        if (_nextListTemplate == null) {
            String currentListName = getListName();
            String currentListLevelString = getListLevel();

            if (currentListLevelString != null && currentListName != null) {
                // A non-numeric level throws NumberFormatException. Example: level "2" looks up
                // level "3" of the same list.
                Integer nextListLevel = Integer.parseInt(currentListLevelString) + 1;
                ListTemplate nextListTemplate = findByListName(currentListName, nextListLevel.toString());
                if (nextListTemplate != null) {
                    _nextListTemplate = nextListTemplate;
                }
            } else {
                // A missing name or level returns null without caching anything.
                return null;
            }
        }
        return _nextListTemplate;
    }

}
