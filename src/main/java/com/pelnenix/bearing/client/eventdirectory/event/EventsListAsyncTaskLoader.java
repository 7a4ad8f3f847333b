/*
 * Loads pages of the event directory in the background, either from the server's JSON pages, which
 * a subclass merges with locally downloaded events and month headers, or from the local database
 * alone. Each delivered page is appended to cachedData, and the last event in it becomes the lower
 * bound for the next local query. nextUrl drives paging: hasMore reports whether another page
 * exists, and loadNextPage loads it. A local broadcast sent when event downloads complete resets
 * the cache and reloads from the first page.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {
    /**
     * Holds every page delivered so far, with headers and events mixed. Null means nothing is
     * loaded yet, which makes onStartLoading reload.
     */
    List<Object> cachedData;
    private String nextUrl;
    /**
     * Set to the last element of cachedData after each delivery and cleared on reset; it is the
     * lower bound for local events on the next page.
     */
    private LightWeightEvent lastLightWeightEvent;
    private final String firstPageUrl;
    private Exception exception;
    private BroadcastReceiver broadcastReceiver;
    protected String searchTerm;

    EventsListAsyncTaskLoader(Context context, String url) {
        super(context);
        // The preview flag is added once here, while the access token is added on each request in
        // loadInBackground.
        firstPageUrl = appendPreviewParam(url);
        this.nextUrl = firstPageUrl;
        if (!TextUtils.isEmpty(url)) {
            // Stays null when the URL has no "search" parameter.
            searchTerm = Uri.parse(url).getQueryParameter("search");
        }
    }

    protected void registerContentObserver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Download broadcasts trigger a reload only in the enhanced directory.
                    if (ApplicationDelegate.isEnhancedDirectoryApplication()) {
                        onContentChanged();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadReceiver.getCompleteAction("event"));
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    protected void unregisterContentObserver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public List<Object> loadInBackground() {
        List<Object> list = null;

        if (shouldQueryServer()) {
            // load Events directory
            CompassHttpClient client = CompassHttpClient.getInstance();
            // Start with the first page url and work down.
            CompassHttpResult result = client.synchronousGet(appendAccessToken(nextUrl));
            // A null result clears the exception and keeps nextUrl as it was. An error result
            // stores its exception and sets nextUrl to null, which ends paging. In both cases the
            // method returns null.
            if (result == null || result.getError() != null) {
                exception = null;
                if (result != null && result.getError() != null) {
                    exception = result.getError().getException();
                    nextUrl = null;
                }
            } else if (result.getResult()!=null) {
                JSONObject obj = (JSONObject) result.getResult().getObject();
                JSONObject links = obj.optJSONObject("links");
                // A response without "links" yields "", so hasMore becomes false.
                nextUrl = (links != null) ? getNextPageUrl(links) : "";
                JSONArray rawEventsData = obj.optJSONArray("events");
                if (rawEventsData != null) {

                    // hasNextPage is true only when a next URL exists; the subclass then caps
                    // local events at the last server event of this page.
                    list = insertDownloadedEventAndAddSectionHeader(rawEventsData, !TextUtils.isEmpty(nextUrl));
                }
            }
        } else {
            exception = null;
            nextUrl = null;
            // The local path sets nextUrl to null, so it yields a single page.
            list = cachedEvents();
        }
        return list;
    }

    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage);

    protected abstract List<Event> getDownloadedEventsForPage(LightWeightEvent lowerBoundEvent, LightWeightEvent upperBoundEvent, String extraCriteria, String... extraCriteriaArgs);

    @Override
    public void onContentChanged() {
        // The cache is reset only while started; the base class then either reloads or records the
        // change for takeContentChanged.
        if (isStarted()) {
            resetCachedResult();
        }
        super.onContentChanged();
    }

    protected List<Object> cachedEvents() {
        List<Object> list;
        // While searching, the local path returns an empty list and does not query the database.
        if (!TextUtils.isEmpty(searchTerm)) {
            list = Collections.<Object>emptyList();
        } else {
            list = new ArrayList<Object>();

            Calendar prevHeader = null;

            // Local events start after the last delivered event, with no upper bound and no extra
            // criteria.
            List<Event> downloadedEvents = getDownloadedEventsForPage(getLastEvent(), null, null);
            for (int i = 0; i < downloadedEvents.size(); i++) {
                LightWeightEvent event = LightWeightEvent.fromEvent(downloadedEvents.get(i));
                prevHeader = addEventToList(list, event, prevHeader);
            }
        }
        return list;
    }


    /**
     * The event directory loader should only query the server if we have network access and
     * it is non-enhanced (unified) or the directory is enhanced AND we are searching.
     */
    protected boolean shouldQueryServer() {
        return NetworkAvailabilityCheck.isOnline()
            && (!ApplicationDelegate.isEnhancedDirectoryApplication() || !TextUtils.isEmpty(searchTerm));
    }


    /**
     * If the user is authenticated append the preview parameter to the end of the url.
     *
     * @param url The url to append the preview parameter onto.
     * @return The new url with the preview parameter.
     */
    String appendPreviewParam(String url) {
        String newUrl = url;
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(url)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("preview", "true");
            newUrl = builder.toString();
        }
        return newUrl;
    }

    String appendAccessToken(String url) {
        String newUrl = url;
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(url)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("access_token", User.getInstance().getAccessToken());
            newUrl = builder.toString();
        }
        return newUrl;
    }


    protected String getNextPageUrl(JSONObject links) {
        // A missing "next" key and a JSON null both give "", which means no further page.
        return (links.isNull("next")) ? "" : links.optString("next");
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Already loaded pages are shown at once, before any reload.
        if (cachedData != null) {
            super.deliverResult(cachedData);
        }
        registerContentObserver();
        // A pending content change, or having no cache, restarts loading from the first page.
        if (takeContentChanged() || cachedData == null) {
            resetCachedResult();
            forceLoad();
        }
    }

    protected void resetCachedResult() {
        cachedData = null;
        nextUrl = firstPageUrl;
        exception = null;
        lastLightWeightEvent = null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        unregisterContentObserver();
    }


    @Override
    public void deliverResult(List<Object> data) {
        // The first delivery after a reset replaces the cache instead of appending to it.
        if (cachedData == null) {
            cachedData = data;
        } else if (data != null && data.size() > 0) {
            Calendar calendar = null;
            if (getLastEvent() != null) {
                calendar = getLastEvent().getStartDate();
            }
            // If we already have a header that is the same month and year
            // don't show that header again.
            if (data.get(0) instanceof Calendar && isSameMonthYear(calendar, (Calendar) data.get(0))) {
                data.remove(0);
            }

            // A new list is built, so the list delivered earlier is left unchanged.
            List<Object> newData = new ArrayList<Object>(cachedData);
            newData.addAll(data);
            cachedData = newData;
        }
        if (cachedData != null && cachedData.size() > 0) {
            // The cast relies on lists built by addEventToList, where the last item is always an
            // event and never a header.
            lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
        }

        super.deliverResult(cachedData);
    }

    public boolean hasMore() {
        // Both null and "" for nextUrl mean there are no more pages.
        return !TextUtils.isEmpty(nextUrl);
    }

    String getCurrentDate() {
        // Subclasses compare end_date against this device-timezone string to skip past events.
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }


    //
    // Section Helper Methods
    //

    Calendar addEventToList(List<Object> events, LightWeightEvent eventToAdd, Calendar lastEventStartDate) {
        Calendar eventStartDate = eventToAdd.getStartDate();
        // Insert a divider if one is needed.
        if (!ApplicationSettings.isFeatureEnabled("event_groups") && !isSameMonthYear(lastEventStartDate, eventStartDate)) {
            events.add(eventStartDate);
        }
        events.add(eventToAdd);
        // Callers pass the returned date back in as lastEventStartDate on the next call.
        return eventStartDate;
    }

    void loadNextPage() {
        // Reloads without resetting, so it fetches nextUrl and uses the current
        // lastLightWeightEvent as the lower bound.
        forceLoad();
    }

    boolean isSameMonthYear(Calendar calendar, Calendar calendarToCompare) {
        // A null first argument gives false; the second argument must not be null.
        return (calendar != null && calendar.get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == calendarToCompare.get(Calendar.MONTH));
    }

    LightWeightEvent getLastEvent() {
        return lastLightWeightEvent;
    }
}
