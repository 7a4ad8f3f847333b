/*
 * Loads past events page by page, following the "prev" link. It merges each server page with
 * events stored locally as downloaded and hidden into one list with date headers. Local events are
 * queried between the page's bounds, limited to events that have already ended, and sorted newest
 * first. They are then interleaved with the server events, which are walked from the last raw
 * entry to the first. Local events whose OID appears on the page are dropped.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the list of past events, merging in downloaded hidden events.
 */
class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    PastEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected String getNextPageUrl(JSONObject linkHrefs) {
        // An absent or JSON-null "prev" link yields an empty string as the next-page URL.
        return linkHrefs.isNull("prev") ? "" : linkHrefs.optString("prev");
    }

    /**
     * Insert downloaded hidden events into a list that keeps in the descent time order.
     * Before insert an event, it adds the corresponding date header.
     *
     * @param rawResult    A list of downloaded events from server.
     * @param hasNextPage  If true there are more pages for the result, hence the last event of this page
     *                     will be the lower bound of the time range.
     * @return The list with inserted event and header.
     */
    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult,
                                                                    boolean hasNextPage) {

        ArrayList<Object> eventsList = new ArrayList<>();

        if (rawResult != null) {
            int len = rawResult.length();
            Calendar prevEventHeader = null;

            // Raw index 0 is the last event emitted by the reverse walk below, so it becomes this
            // page's lower bound when more pages follow. On the final page there is no lower
            // bound, so every older local event qualifies.
            LightWeightEvent lastEvent = null;
            if (rawResult.length() > 0) {
                lastEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(0));
            }

            List<Event> downloadedEvents;
            LightWeightEvent lowerBoundEvent = hasNextPage ? lastEvent : null;

            // The upper bound comes from the base loader's getLastEvent(). With a search term, the
            // local query also filters names with a bounded LIKE.
            if (TextUtils.isEmpty(searchTerm)) {
                downloadedEvents = getDownloadedHiddenEventsForPage(
                        getLastEvent(),
                        lowerBoundEvent
                );
            } else {
                downloadedEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(
                        getLastEvent(),
                        lowerBoundEvent,
                        searchTerm
                );
            }

            // For use later, to filter out downloaded events that have made it on to the visible list.
            Set<String> eventOids = new HashSet<>();

            // Before each server event, every queued local event that compares as exactly 1
            // against it is emitted first, so the two sources interleave. Example: walking S2 then
            // S1 with local [L, M], where only L compares as 1 against S2: L is emitted, then S2,
            // and M is next checked against S1.
            for (int i = len - 1; i >= 0; i--) {
                LightWeightEvent event = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));
                eventOids.add(event.getOid());
                while (downloadedEvents.size() > 0) {

                    LightWeightEvent lightWeightEvent = LightWeightEvent.fromEvent(
                            downloadedEvents.get(0));

                    if (lightWeightEvent.compareTimeOrderOfLightWeightEvent(event) == 1) {
                        if (!eventOids.contains(lightWeightEvent.getOid())) {
                            prevEventHeader = addEventToList(
                                    eventsList,
                                    lightWeightEvent,
                                    prevEventHeader
                            );
                        }
                        // The queued event is consumed whether it was added or skipped as a
                        // duplicate, so the loop always advances.
                        downloadedEvents.remove(0);
                    } else {
                        break;
                    }
                }
                prevEventHeader = addEventToList(eventsList, event, prevEventHeader);
            }
            // Add to the end of the list
            for (int i = 0; i < downloadedEvents.size(); i++) {
                // Local events that never compared as 1 against a server event are appended in
                // query order, still skipping OIDs seen on this page.
                LightWeightEvent event = LightWeightEvent.fromEvent(downloadedEvents.get(i));
                if (!eventOids.contains(event.getOid())) {
                    prevEventHeader = addEventToList(eventsList, event, prevEventHeader);
                }
            }
        }

        return eventsList;
    }

    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent upperBoundEvent,
                                                 LightWeightEvent lowerBoundEvent) {

        // Restricts the local query to rows flagged is_hidden.
        String extraCriteria = String.format("%s = '1'", "is_hidden");
        return getDownloadedEventsForPage(upperBoundEvent, lowerBoundEvent, extraCriteria);

    }

    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent upperBoundEvent,
                                                                    LightWeightEvent lowerBoundEvent,
                                                                    String searchTerm) {

        // The search term is not inlined. getBoundedLikeValue's result is passed as a selection
        // argument for the clause from getBoundedLikeStatement.
        String extraCriteria = String.format(
                "%s = '1' AND %s%s",
                "is_hidden",
                "name",
                DatabaseQueryHelper.getBoundedLikeStatement()
        );

        return getDownloadedEventsForPage(
                upperBoundEvent,
                lowerBoundEvent,
                extraCriteria,
                DatabaseQueryHelper.getBoundedLikeValue(searchTerm)
        );

    }

    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent upperBoundEvent,
                                                     LightWeightEvent lowerBoundEvent,
                                                     String extraCriteria,
                                                     String... extraCriteriaArgs) {
        // The WHERE clause is built from ANDed parts: downloaded, ended before getCurrentDate(),
        // within the page bounds, published when signed out, and any extra criteria. Parts
        // containing OR are parenthesized.
        String currentDate = getCurrentDate();

        // Only return downloaded events that have already ended
        String dateBoundsCriteria = String.format("%s < '%s'", "end_date", currentDate);
        String downloadedCriteria = String.format(
                "%s = '1'",
                "is_downloaded"
        );
        String criteria = downloadedCriteria + " AND " + dateBoundsCriteria;

        // The lower bound includes the bounding event: a row with the same start date passes if
        // its end date is greater than or equal. The upper bound excludes it: the same start date
        // needs a strictly earlier end.
        if (lowerBoundEvent != null) {
            String startDateWhereClause = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date",
                    lowerBoundEvent.getStartDateAsString(),
                    "start_date",
                    lowerBoundEvent.getStartDateAsString(),
                    "end_date",
                    lowerBoundEvent.getEndDateAsString());
            criteria += " AND (" + startDateWhereClause + ")";
        }

        if (upperBoundEvent != null) {
            String startDateWhereClause = String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                    "start_date",
                    upperBoundEvent.getStartDateAsString(),
                    "start_date",
                    upperBoundEvent.getStartDateAsString(),
                    "end_date",
                    upperBoundEvent.getEndDateAsString());
            criteria += " AND (" + startDateWhereClause + ")";
        }

        // If the user is not logged in, then we only return published events.
        if (!AuthenticationHelper.isAuthenticated()) {
            criteria += String.format(
                    " AND ( %s = '1')",
                    "published"
            );
        }

        if (!TextUtils.isEmpty(extraCriteria)) {
            criteria += " AND (" + extraCriteria + ")";
        }

        // Sorted by start date, then end date, both descending, so the merge above consumes rows
        // from index 0 onward.
        return Event.findByCriteria(
                Event.class,
                criteria,
                extraCriteriaArgs,
                String.format(
                        "%s DESC, %s DESC",
                        "start_date",
                        "end_date"
                )
        );
    }

}
