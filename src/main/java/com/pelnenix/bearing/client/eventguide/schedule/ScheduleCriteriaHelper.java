/*
 * Builds the content-provider query for a schedule list: the list URI, a fixed sort order, and a
 * selection with its arguments. The Builder gathers optional criteria (day, search term, filter,
 * invitation state to skip, user), and build turns each criterion that is set into a parenthesized
 * clause. The clauses are joined with AND in a fixed order. Arguments are appended in the same
 * order, so each "?" lines up with its value. The built helper is immutable and only read through
 * its getters.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCriteriaHelper {
    private final Uri listUri;
    private final String sortOrder;
    private final String selection;
    /**
     * Holds one value per "?" in selection, in the order the clauses were appended.
     */
    private final String selectionArgs[];

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        // When no criteria were set, this returns null rather than an empty array, matching the
        // empty selection.
        if (TextUtils.isEmpty(selection)) {
            return null;
        }

        return selectionArgs;
    }

    public Uri getListUri() {
        return listUri;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public static String getUserFilterCriteria() {
        // Matches rows whose invitation identifier equals the given user, plus rows that have no
        // invitation identifier but do have an activity oid. ifnull turns a null identifier into
        // an empty string before the comparison.
        return "ifnull(my_invitation_ident, '') = ? OR (my_invitation_ident IS NULL AND activity_oid IS NOT NULL)";
    }

    /**
     * Only Builder.build calls this; the list URI and sort order are read from the builder at that
     * moment.
     */
    private ScheduleCriteriaHelper(Builder builder, String selection, String selectionArgs[]) {
        this.listUri = builder.getListUri();
        this.sortOrder = builder.getSortOrder();
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public static class Builder {
        private Event selectedEvent;
        private String listName;
        private String dateValue;
        private String searchTerm;
        private ScheduleFilter scheduleFilter;
        private ScheduleItemInvitee.State ignoreState;
        private String userIdent;

        private void buildDateValueQuery(
                StringBuilder selectionBuilder,
                List<String> selectionArgs) {
            String additionalSelection;
            String dateValueSelectionArg;
            // A dateValue equal to the localized "before event" label selects items dated before
            // the event's start date, and the "after event" label selects items after its end
            // date. Any other value is compared as a "%Y-%m-%d" day string.
            if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).equals(dateValue)) {
                additionalSelection = "date(start_datetime) < date(?)";
                dateValueSelectionArg = selectedEvent.getDateFormatter().format(
                        selectedEvent.getStartDate());
            } else if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).equals(dateValue)) {
                additionalSelection = "date(start_datetime) > date(?)";
                dateValueSelectionArg = selectedEvent.getDateFormatter().format(
                        selectedEvent.getEndDate());
            } else {
                additionalSelection = "strftime('%Y-%m-%d', start_datetime) = ?";
                dateValueSelectionArg = dateValue;
            }
            selectionBuilder.append(additionalSelection);
            selectionArgs.add(dateValueSelectionArg);
        }

        private void buildSearchTermQuery(
                StringBuilder selectionBuilder,
                List<String> selectionArgs) {
            String additionalSelection = "name LIKE ? OR description LIKE ?";
            selectionBuilder.append(additionalSelection);
            // Wrapped in % for a substring match. It is added twice because the clause has two
            // placeholders.
            selectionArgs.add("%" + searchTerm + "%");
            selectionArgs.add("%" + searchTerm + "%");
        }

        private void buildIgnoreStateQuery(
                StringBuilder selectionBuilder,
                List<String> selectionArgs) {
            String additionalSelection = "ifnull(my_invitation_state, '') != ?";
            selectionBuilder.append(additionalSelection);
            selectionArgs.add(ignoreState.value());
        }

        private void buildUserFilterQuery(
                StringBuilder selectionBuilder,
                List<String> selectionArgs) {
            selectionBuilder.append(ScheduleCriteriaHelper.getUserFilterCriteria());
            selectionArgs.add(userIdent);
        }

        private Uri getListUri() {
            // The URI is built for Event.getSelectedEvent(), not for the builder's selectedEvent.
            // A non-empty dateValue is appended as an extra path segment.
            Uri.Builder listUriBuilder = EventContentProvider.buildListUri(Event.getSelectedEvent(), listName);
            if (!TextUtils.isEmpty(dateValue)) {
                listUriBuilder.appendPath(dateValue);
            }
            return listUriBuilder.build();
        }

        private String getSortOrder() {
            // Orders by start time, then by name, ignoring case.
            return "start_datetime, name COLLATE NOCASE ASC";
        }

        public ScheduleCriteriaHelper build() {
            StringBuilder selectionBuilder = new StringBuilder();
            List<String> selectionArgs = new ArrayList<String>();

            // One scratch buffer is shared by all clauses; addSelection empties it after each one,
            // so clauses never carry into each other.
            StringBuilder tempSelectionBuiler = new StringBuilder();
            // The date clause also needs selectedEvent, because buildDateValueQuery reads its
            // dates and formatter for the before and after cases.
            if(!TextUtils.isEmpty(dateValue) && selectedEvent != null) {
                buildDateValueQuery(tempSelectionBuiler, selectionArgs);
                addSelection(selectionBuilder, tempSelectionBuiler);
            }

            if (!TextUtils.isEmpty(searchTerm)) {
                buildSearchTermQuery(tempSelectionBuiler, selectionArgs);
                addSelection(selectionBuilder, tempSelectionBuiler);
            }

            if (scheduleFilter != null && scheduleFilter.hasFilter()) {
                // The filter writes its own clause and arguments into the same buffer and list, so
                // its placeholders sit between those of the search and ignore-state clauses.
                scheduleFilter.buildFilterQuery(tempSelectionBuiler, selectionArgs);
                addSelection(selectionBuilder, tempSelectionBuiler);
            }

            if (ignoreState != null) {
                buildIgnoreStateQuery(tempSelectionBuiler, selectionArgs);
                addSelection(selectionBuilder, tempSelectionBuiler);
            }

            if (userIdent != null) {
                buildUserFilterQuery(tempSelectionBuiler, selectionArgs);
                addSelection(selectionBuilder, tempSelectionBuiler);
            }

            String selection = selectionBuilder.toString();
            String selectionArgsArray[] = selectionArgs.toArray(new String[selectionArgs.size()]);

            return new ScheduleCriteriaHelper(this, selection, selectionArgsArray);
        }

        public Builder listName(String listName) {
            this.listName = listName;
            return this;
        }

        public Builder dateValue(String dateValue) {
            this.dateValue = dateValue;
            return this;
        }

        public Builder searchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder selectedEvent(Event selectedEvent) {
            this.selectedEvent = selectedEvent;
            return this;
        }

        public Builder scheduleFilter(ScheduleFilter scheduleFilter) {
            this.scheduleFilter = scheduleFilter;
            return this;
        }

        public Builder ignoreState(ScheduleItemInvitee.State ignoreState) {
            this.ignoreState = ignoreState;
            return this;
        }

        public Builder onlyLoggedInUser(String userIdent) {
            this.userIdent = userIdent;
            return this;
        }

        private void addSelection(StringBuilder selectionBuilder, StringBuilder additionalSelection) {
            // Example: with searchTerm "keynote" and an ignore state set, the selection becomes
            // "(name LIKE ? OR description LIKE ?) AND (ifnull(my_invitation_state, '') != ?)",
            // with the arguments "%keynote%", "%keynote%" and the state value.
            boolean hasExisting = selectionBuilder.length() > 0;

            if (hasExisting) {
                selectionBuilder.append(" AND ");
            }
            // Each clause is parenthesized so OR inside one clause doesn't bind across the AND
            selectionBuilder.append("(");
            selectionBuilder.append(additionalSelection);
            selectionBuilder.append(")");

            additionalSelection.setLength(0);
        }
    }
}
