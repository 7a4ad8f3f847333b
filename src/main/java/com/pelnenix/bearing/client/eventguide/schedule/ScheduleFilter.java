/*
 * Parses the tag and track oids out of a filter URL into two ordered sets. buildFilterQuery turns
 * these sets into an SQL selection with matching arguments, and getFilterQueryString writes them
 * back into the URL while keeping its other parameters. clearAllFilter empties both sets, after
 * which the query adds nothing and the URL loses both parameters. getBannerTextDescription looks
 * up display names for the oids in the database.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The filter of a schedule list, read from a filter query string: an nx URL such as
 * "nx://activities/?tag_oid=a&queryPageSize=20" (also the launch URL of a schedule screen).
 * Sessions are kept when they carry one of the tags in "tag_oid" and belong to one of the tracks
 * in "track_oid". Each parameter may be repeated or hold oids separated by commas; the other
 * parameters of the URL are kept as they are.
 */
public class ScheduleFilter {

    /**
     * These are package-private so ScheduleFilterActivity reads and writes the same parameter
     * names.
     */
    static final String TAG_PARAMETER = "tag_oid";
    static final String TRACK_PARAMETER = "track_oid";
    /**
     * This URL is used when there is no base URL or the base is opaque.
     */
    private static final String DEFAULT_FILTER_URL = "nx://activities";

    /**
     * The URL the filter was read from, or null.
     */
    private final String baseQueryString;

    /**
     * A LinkedHashSet drops repeated oids and keeps first-seen order. For example,
     * "tag_oid=a,b&tag_oid=a" gives {a, b}, and the placeholders and the rewritten URL follow that
     * order.
     */
    private final Set<String> tagOids = new LinkedHashSet<String>();
    private final Set<String> trackOids = new LinkedHashSet<String>();

    /**
     * @param filterQueryString the URL to read the filter from; null or empty gives no filter
     */
    public ScheduleFilter(String filterQueryString) {
        this.baseQueryString = filterQueryString;
        if (!TextUtils.isEmpty(filterQueryString)) {
            Uri uri = Uri.parse(filterQueryString);
            // Uri.getQueryParameters throws on an opaque URI such as "mailto:x", so such a string
            // leaves the filter empty.
            if (uri.isHierarchical()) {
                readOids(uri, TAG_PARAMETER, tagOids);
                readOids(uri, TRACK_PARAMETER, trackOids);
            }
        }
    }

    private static void readOids(Uri uri, String parameter, Set<String> into) {
        for (String value : uri.getQueryParameters(parameter)) {
            if (value == null) {
                continue;
            }
            // Blank pieces are dropped and spaces are trimmed: " a , ,b" gives a and b.
            for (String oid : value.split(",")) {
                String trimmed = oid.trim();
                if (!trimmed.isEmpty()) {
                    into.add(trimmed);
                }
            }
        }
    }

    /**
     * @return true if the filter leaves some sessions out
     */
    public boolean hasFilter() {
        return !tagOids.isEmpty() || !trackOids.isEmpty();
    }

    /**
     * Appends the filter's selection to a schedule list query: the clauses are joined with AND,
     * each "?" has its value added to the arguments in the same order. Rows are matched on their
     * activity oid ("oid").
     */
    public void buildFilterQuery(StringBuilder selection, List<String> selectionArgs) {
        // Nothing is put before the first clause, so a caller whose selection already holds a
        // clause must add the joining AND itself. With both sets empty, nothing is appended at
        // all.
        boolean hasClause = false;

        if (!tagOids.isEmpty()) {
            // The first "?" is the table name, so "activities" goes into the arguments before the
            // tag oids, matching the placeholder order.
            selection.append("oid IN (SELECT entity_record_oid FROM taggings WHERE entity_table_name = ? AND tag_oid IN (");
            // With tags {a, b} this gives "tag_oid IN (?, ?)", and the arguments become
            // activities, a, b.
            appendPlaceholders(selection, tagOids.size());
            selection.append("))");
            selectionArgs.add("activities");
            selectionArgs.addAll(tagOids);
            hasClause = true;
        }

        if (!trackOids.isEmpty()) {
            // With both sets filled, a row must match both clauses: "oid IN (…taggings…) AND oid
            // IN (…activities…)".
            if (hasClause) {
                selection.append(" AND ");
            }
            selection.append("oid IN (SELECT oid FROM activities WHERE track_oid IN (");
            appendPlaceholders(selection, trackOids.size());
            selection.append("))");
            selectionArgs.addAll(trackOids);
        }
    }

    private static void appendPlaceholders(StringBuilder selection, int count) {
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                selection.append(", ");
            }
            selection.append("?");
        }
    }

    /**
     * Names of the tags and tracks filtered on, joined with ", ", for the filter banner. Reads the
     * event database, so it must not run on the main thread.
     *
     * @return the names, or null when nothing is filtered or no name is found
     */
    public String getBannerTextDescription() {
        List<String> names = new ArrayList<String>();
        for (String oid : new ArrayList<String>(tagOids)) {
            Tag tag = SyncObject.findFirstByOid(Tag.class, oid);
            if (tag != null && !TextUtils.isEmpty(tag.getName())) {
                names.add(tag.getName());
            }
        }
        for (String oid : new ArrayList<String>(trackOids)) {
            Track track = SyncObject.findFirstByOid(Track.class, oid);
            if (track != null && !TextUtils.isEmpty(track.getName())) {
                names.add(track.getName());
            }
        }
        // This returns null rather than an empty string when no oid resolves to a named tag or
        // track. Tag names come before track names.
        return names.isEmpty() ? null : TextUtils.join(", ", names);
    }

    /**
     * Drops every tag and track, so the list shows all sessions again.
     */
    public void clearAllFilter() {
        tagOids.clear();
        trackOids.clear();
    }

    /**
     * The URL this filter was read from with the current selection in it, to hand to the filter
     * screen and to read back with the constructor.
     */
    public String getFilterQueryString() {
        Uri base = Uri.parse(TextUtils.isEmpty(baseQueryString) ? DEFAULT_FILTER_URL : baseQueryString);
        if (!base.isHierarchical()) {
            base = Uri.parse(DEFAULT_FILTER_URL);
        }

        // clearQuery drops every parameter, and the loop adds back all parameters except tag_oid
        // and track_oid. The old tag and track values are therefore replaced, not duplicated.
        Uri.Builder builder = base.buildUpon().clearQuery();
        for (String name : base.getQueryParameterNames()) {
            if (TAG_PARAMETER.equals(name) || TRACK_PARAMETER.equals(name)) {
                continue;
            }
            for (String value : base.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        // An empty set leaves its parameter out. The builder encodes the comma-joined value, and
        // the constructor's getQueryParameters decodes it, so the same oids are read back.
        if (!tagOids.isEmpty()) {
            builder.appendQueryParameter(TAG_PARAMETER, TextUtils.join(",", tagOids));
        }
        if (!trackOids.isEmpty()) {
            builder.appendQueryParameter(TRACK_PARAMETER, TextUtils.join(",", trackOids));
        }
        return builder.build().toString();
    }
}
