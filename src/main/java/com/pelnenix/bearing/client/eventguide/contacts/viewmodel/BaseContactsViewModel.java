package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base view model for use in viewing contacts.  Responsible for creating base selection criteria
 * with additional behavior such as searching added through that.
 *
 */
public abstract class BaseContactsViewModel {

    /**
     * Fixed once per process in the static block below; the order here is the order of the
     * selection args, so it must match the order the OR terms are built in.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<>();

    private String[] selectionArgs;
    private String selection;
    private String searchTerm;

    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");

        // Read once at class load, so toggling the feature later does not change the searched
        // columns until the process restarts.
        if(ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    /**
     * Sets the search term that is used to filter the results.
     * @param query The query to use.
     */
    public void setQuery(String query) {
        this.searchTerm = query;
    }

    /**
     * Determines if anything is being searching for to determine whether to include that in the
     * criteria.
     * @return Whether or not something is being searched for.
     */
    public boolean isSearching() {
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * Initializes the where clause and its arguments for use with loading data.  Generally used
     * along with getters for retrieving the values correctly.
     */
    public void initializeSelectionParams() {
        // Cleared first so a call with no search term leaves the args null rather than holding
        // those of an earlier search.
        selection = null;
        selectionArgs = null;

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(getBaseSelection());

        // The search part is wrapped in parentheses so its ORs cannot bind with any OR inside the
        // base selection.
        if (isSearching()) {
            selectionBuilder
                    .append(" AND (")
                    .append(getContactSearchWhereClause())
                    .append(")");
        }

        selection = selectionBuilder.toString();
    }

    /**
     * Builds the search where clause for the items being loaded and fills in its arguments.
     * @return The search part of the selection to be used by the loader.
     */
    private String getContactSearchWhereClause() {
        StringBuilder selectionBuilder = new StringBuilder();

        // One argument per search field, all holding the same bounded LIKE value; with nine fields
        // the array has nine entries matching nine placeholders.
        selectionArgs = new String[SEARCH_FIELDS.size()];
        String fieldName = "";
        for (int current = 0; current < SEARCH_FIELDS.size(); current++) {
            fieldName = SEARCH_FIELDS.get(current);

            // Adds the separator only between terms, so no leading " OR " appears.
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" OR ");
            }

            selectionBuilder.append(fieldName).append(DatabaseQueryHelper.getBoundedLikeStatement());
            selectionArgs[current] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
        }

        return selectionBuilder.toString();
    }

    /**
     * Retrieves the selection for use with the associated loader.
     * @return Returns the Where statement passed to the where clause for the query.
     */
    public String getLoaderSelection() {
        return selection;
    }

    /**
     * Retrieves the arguments for use in the selection criteria to the query.
     * @return Returns an array that you can use to replace any question marks that are present in the selection.
     */
    public String[] getLoaderSelectionArgs() {
        return selectionArgs;
    }

    /**
     * Retrieves the sort clause for the loader.
     * @return Returns the sort order to be used when returning the query.
     */
    public String getSortOrder() {
        // Upper-cases and treats null parts as empty, so sorting ignores case and a missing name
        // sorts as an empty string instead of dropping the row out of order.
        return "(COALESCE(UPPER(first_name),'') || " +
                "COALESCE(UPPER(last_name),'') || " +
                "COALESCE(UPPER(suffix),'')" +
                ") ASC";
    }

    /**
     * Retrieves the base selection to use in construction of the where clause.  The searching
     * where clause statements will be added afterwards.
     * @return The base selection to use.
     */
    public abstract String getBaseSelection();
}
