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

/**
 * Merges a page of server events with locally downloaded hidden events, in time order, inserting
 * month headers between them.
 */
class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
	CurrentAndFutureEventsListAsyncTaskLoader(Context context, String url) {
		super(context, url);
	}

	@Override
	protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage) {
		ArrayList<Object> list = new ArrayList<Object>();

		if (rawResult != null) {
			int len = rawResult.length();

			Calendar prevHeader = null;

			LightWeightEvent lastEvent = null;

			if (rawResult.length() > 0) {
				// The last event of this page bounds the local query, so hidden events past it
				// wait for the next page instead of appearing early.
				lastEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(len - 1));
			}
			// Only include an upper bound cap if there is a next page.
			LightWeightEvent upperBoundEvent = (hasNextPage) ? lastEvent : null;

			List<Event> downloadedEvents;
			// If there is no search term, get all the downloaded hidden events between the last event we have returned (or the beginning), and the MIN(last event in this set, lastEvent in the entire set),
			// otherwise, take into account the search term while getting downloaded hidden events.
			if (TextUtils.isEmpty(searchTerm)) {
				downloadedEvents = getDownloadedHiddenEventsForPage(getLastEvent(), upperBoundEvent);
			} else {
				downloadedEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), upperBoundEvent, searchTerm);
			}
			Set<String> eventOids = new HashSet<String>();

			int i;
			// Both sequences are in start/end order, so a single pass interleaves them; each local
			// event goes in just before the first server event it precedes.
			for (i = 0; i < len; i++) {
				LightWeightEvent event = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));

				eventOids.add(event.getOid());

				while (downloadedEvents.size() > 0) {
					LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedEvents.get(0));
					// Only a strict "earlier" result advances; ties and later events stay queued
					// for the next server event.
					if (downloadedEvent.compareTimeOrderOfLightWeightEvent(event) == -1) {
						// Only add the downloadedEvent to the list if the server does not also return it,
						// this allows us to pick up the hidden property from the server if the event is 
						// not hidden anymore.
						if (!eventOids.contains(downloadedEvent.getOid())) {
							prevHeader = addEventToList(list, downloadedEvent, prevHeader);
						}
						downloadedEvents.remove(0);
					} else {
						break;
					}
				}
				prevHeader = addEventToList(list, event, prevHeader);
			}

			// Leftover local events are at or after the last server event, or the page was empty, so
			// they go at the end unless the server already returned them.
			for (i = 0; i < downloadedEvents.size(); i++) {
				LightWeightEvent event = LightWeightEvent.fromEvent(downloadedEvents.get(i));
				if (!eventOids.contains(event.getOid())) {
					prevHeader = addEventToList(list, event, prevHeader);
				}
			}
		}

		return list;
	}

	List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent lowerBoundEvent, LightWeightEvent upperBoundEvent) {
		String criteria = String.format("%s = '1'", "is_hidden");

		return getDownloadedEventsForPage(lowerBoundEvent, upperBoundEvent, criteria);
	}

	List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent lowerBoundEvent, LightWeightEvent upperBoundEvent, String searchTerm) {
		String criteria = String.format("%s = '1' AND %s%s", "is_hidden", "name", DatabaseQueryHelper.getBoundedLikeStatement());

		return getDownloadedEventsForPage(lowerBoundEvent, upperBoundEvent, criteria, DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
	}

	@Override
	protected List<Event> getDownloadedEventsForPage(LightWeightEvent lowerBoundEvent, LightWeightEvent upperBoundEvent, String extraCriteria, String... extraCriteriaArgs) {
		String currentDate = getCurrentDate();

		// Dates are compared as strings, so the formats of getCurrentDate and the stored columns
		// must sort in time order. Events that ended before now are excluded.
		String criteria = String.format("%s = '1' AND %s >= '%s'", "is_downloaded", "end_date", currentDate);
		// should add lower bound criteria.
		if (lowerBoundEvent != null) {
			// Exclusive on (start, end): events already shown up to the last delivered event are
			// not returned again.
			String lowerBoundCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')", "start_date", lowerBoundEvent.getStartDateAsString(), "start_date", lowerBoundEvent.getStartDateAsString(),
					"end_date", lowerBoundEvent.getEndDateAsString());
			criteria += " AND (" + lowerBoundCriteria + ")";
		}
		// should add upper bound criteria.
		if (upperBoundEvent != null) {
			// Inclusive on (start, end), matching the last server event of the page, so local
			// events that tie with it are still picked up.
			String upperBoundCriteria = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')", "start_date", upperBoundEvent.getStartDateAsString(), "start_date", upperBoundEvent.getStartDateAsString(),
					"end_date", upperBoundEvent.getEndDateAsString());
			criteria += " AND (" + upperBoundCriteria + ")";
		}

		if (!AuthenticationHelper.isAuthenticated()) {
			criteria += String.format(" AND ( %s = '1')", "published");
		}
		if (!TextUtils.isEmpty(extraCriteria)) {
			criteria += " AND (" + extraCriteria + ")";
		}
		// The ordering must match the order the merge loop in
		// insertDownloadedEventAndAddSectionHeader assumes.
		return Event.findByCriteria(Event.class, criteria, extraCriteriaArgs, String.format("%s ASC, %s ASC", "start_date", "end_date"));
	}
}
