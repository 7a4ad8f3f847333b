/*
 * Keeps the selected event's feed posts in memory and fetches them one page at a time off the main
 * thread. loadWithMore decides between the first page and the next one, tells delegates a load has
 * started and runs a FeedPageTask. Back on the main thread, onPageLoaded accepts only the result
 * of the task still held in loadTask, then replaces or extends the list and keeps the server's
 * next-page URL. In the background the task also saves the page's items to the event's feed_items
 * table, but only if it was not cancelled and its event is still the selected one. A change of
 * selected event clears everything before the next fetch.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posts of the selected event's activity feed ("All Activity"), newest first as the server
 * sends them, fetched page by page from the user's social feed
 * (GET client/v3/user/events/{event}/social_connections?access_token=T). A page is
 * {"items":[feed item, ...], "next": url of the next page or null}. Every item fetched is also
 * stored in the event's feed_items table, where likes and flags made on it are saved and picked
 * up again by the upsync. One instance for the app; it starts over when another event is
 * selected.
 */
public class ActivityFeedModel extends Model<FeedItem> {

    private static final String TAG = ActivityFeedModel.class.getSimpleName();
    private static final String FEED_ITEMS_TABLE = "feed_items";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one list and one
     * running fetch.
     */
    private static ActivityFeedModel instance;

    /**
     * Read and changed on the main thread only.
     */
    private final List<FeedItem> items = new ArrayList<FeedItem>();
    /**
     * Null or empty means there is no further page. It is overwritten by every successful page,
     * including a refresh.
     */
    private String nextPageUrl;
    /**
     * The event whose posts are in items. When the selected event differs from it, loadWithMore
     * drops the list.
     */
    private String eventOid;
    /**
     * The one fetch whose result will be used. onPageLoaded compares the finishing task against
     * it, so results of replaced fetches are dropped.
     */
    private FeedPageTask loadTask;

    private ActivityFeedModel() {
    }

    public static synchronized ActivityFeedModel getInstance() {
        if (instance == null) {
            instance = new ActivityFeedModel();
        }
        return instance;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * @return true while the last page fetched named a next page
     */
    @Override
    public boolean hasMore() {
        return !TextUtils.isEmpty(nextPageUrl);
    }

    /**
     * Drops a post from the list, for example one deleted on its detail page.
     */
    public void removeItem(int position) {
        // An out-of-range position is ignored rather than throwing.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
        }
    }

    /**
     * Fetches the first page again (more = false; the list is replaced when it arrives) or the
     * next page (more = true; appended). Delegates hear the start and the end of the load; a
     * failed load ends as a cancelled load and leaves the model in the error state. A refresh
     * stops a running fetch of the next page; a next page is not fetched while another fetch
     * runs.
     */
    @Override
    public void loadWithMore(boolean more) {
        String selectedEventOid = Event.getSelectedEventOid();
        // With no event selected, any fetch is cancelled and all state is forgotten. Delegates
        // hear a finished load and the model is marked empty, without contacting the server.
        if (TextUtils.isEmpty(selectedEventOid)) {
            stopLoading();
            items.clear();
            nextPageUrl = null;
            eventOid = null;
            didFinishLoad();
            setState(ModelState.empty);
            return;
        }

        // The posts and next URL belong to another event, so they are dropped and this call
        // becomes a first-page load even when more was asked for.
        if (!selectedEventOid.equals(eventOid)) {
            stopLoading();
            items.clear();
            nextPageUrl = null;
            eventOid = selectedEventOid;
            more = false;
        }

        // A next-page request during a running fetch is ignored. A refresh cancels the running
        // fetch, and onPageLoaded later ignores that fetch because loadTask no longer points to
        // it.
        if (isLoading()) {
            if (more) {
                return;
            }
            stopLoading();
        }

        String url;
        if (more) {
            // With no next URL, nothing is fetched and delegates hear no start.
            if (!hasMore()) {
                return;
            }
            url = pageUrl(nextPageUrl);
        } else {
            url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED).appendAccessToken().toString();
        }

        // Delegates hear the start first, and loadTask is set before the task runs, so
        // onPageLoaded can recognise this task as the current one.
        didStartLoad();
        loadTask = new FeedPageTask(selectedEventOid, more);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void stopLoading() {
        if (loadTask != null) {
            // cancel(false) does not interrupt the request. AsyncTask then skips onPostExecute for
            // the task, and the isCancelled check in doInBackground skips storing its items.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /**
     * The server's next-page URL, with the access token added when it has none.
     */
    private static String pageUrl(String serverUrl) {
        // A URL such as "...?page=2&access_token=T" is used as it is. One with only "?page=2" gets
        // the token appended by the builder.
        if (serverUrl.contains("access_token=")) {
            return serverUrl;
        }
        return new CompassUriBuilder(serverUrl).appendAccessToken().toString();
    }

    /**
     * Number of notifications of the selected event not yet read, for the Notifications tab
     * badge. Reads the event database, so it must not run on the main thread.
     */
    public int getUnreadCount() {
        // With no selected event, the count is 0 and the database is not read.
        if (Event.getSelectedEventJSON() == null) {
            return 0;
        }
        try {
            return Notification.NotificationState.UNREAD.getCount();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "getUnreadCount", "Unable to count unread notifications: " + e.getMessage());
            return 0;
        }
    }

    private void onPageLoaded(FeedPageTask task, FeedPage page) {
        if (task != loadTask) {
            // a newer load replaced this one
            return;
        }
        loadTask = null;

        // A failed fetch keeps the current items and next URL. Delegates hear a cancelled load,
        // and the state becomes error.
        if (page.error != null) {
            CCLogger.warn(TAG, "onPageLoaded", "Unable to load the activity feed: " + page.error);
            didCancelLoad();
            setState(ModelState.error);
            return;
        }

        // On a refresh, the old posts stay visible until this point and are replaced only once the
        // new first page has arrived.
        if (!task.more) {
            items.clear();
        }
        for (FeedItem item : page.items) {
            // An item equal to one already listed is skipped, by FeedItem's equals, so overlapping
            // pages do not show a post twice.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        nextPageUrl = page.nextPageUrl;
        didFinishLoad();
    }

    /**
     * One page of the feed as the server sent it.
     */
    private static class FeedPage {
        final List<FeedItem> items = new ArrayList<FeedItem>();
        String nextPageUrl;
        String error;
    }

    /**
     * Fetches and stores one page off the main thread.
     */
    private class FeedPageTask extends AsyncTask<String, Void, FeedPage> {
        /**
         * The event selected when the fetch started. It is compared again before storing, because
         * the selection may have changed while the request ran.
         */
        private final String taskEventOid;
        private final boolean more;

        FeedPageTask(String taskEventOid, boolean more) {
            this.taskEventOid = taskEventOid;
            this.more = more;
        }

        @Override
        protected FeedPage doInBackground(String... urls) {
            FeedPage page = new FeedPage();
            CompassHttpResult httpResult = CompassHttpClient.getInstance().synchronousGet(urls[0]);
            if (httpResult == null) {
                page.error = "no response";
                return page;
            }
            HubError hubError = httpResult.getError();
            // A missing result without a HubError is still a failure; the message then carries the
            // HTTP status.
            if (hubError != null || httpResult.getResult() == null) {
                page.error = hubError != null ? hubError.toString() : "empty response, status " + httpResult.getStatusCode();
                return page;
            }

            try {
                JSONObject json = JSONObjectInstrumentation.init(httpResult.getResult().toString());
                JSONArray jsonItems = json.optJSONArray("items");
                if (jsonItems != null) {
                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject jsonItem = jsonItems.optJSONObject(i);
                        if (jsonItem != null) {
                            FeedItem item = new FeedItem(jsonItem);
                            // Items without an oid are dropped.
                            if (!TextUtils.isEmpty(item.getOid())) {
                                page.items.add(item);
                            }
                        }
                    }
                }
                // A JSON null "next" and a missing "next" key both give null, which ends paging.
                page.nextPageUrl = json.isNull("next") ? null : json.optString("next", null);
            } catch (JSONException e) {
                page.error = "unreadable response: " + e.getMessage();
                return page;
            }

            // Only items of a fetch that is still wanted and still for the selected event are
            // written to that event's database.
            if (!isCancelled() && taskEventOid.equals(Event.getSelectedEventOid())) {
                storeItems(page.items);
            }
            return page;
        }

        @Override
        protected void onPostExecute(FeedPage page) {
            onPageLoaded(this, page);
        }
    }

    /**
     * Keeps the fetched items in the event's feed_items table, creating the table when the event
     * database has none. A failure is logged; the items still show.
     */
    private static void storeItems(List<FeedItem> pageItems) {
        try {
            DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            // The table is created on first use in the event database, before any item is saved
            // into it.
            if (!queryHelper.isTableExists(FEED_ITEMS_TABLE, DBContext.DBContextType.EVENT)) {
                queryHelper.createFeedItemTable(FEED_ITEMS_TABLE);
            }
            for (FeedItem item : pageItems) {
                item.save();
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "storeItems", "Unable to store feed items: " + e.getMessage());
        }
    }
}
