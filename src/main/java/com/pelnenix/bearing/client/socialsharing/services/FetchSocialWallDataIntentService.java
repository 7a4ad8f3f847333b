package com.pelnenix.bearing.client.socialsharing.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service used to fetch the social wall content.
 */
public class FetchSocialWallDataIntentService extends IntentService {

    private static final String TAG = FetchSocialWallDataIntentService.class.getSimpleName();

    public FetchSocialWallDataIntentService() {
        super(TAG);
    }

    /**
     * Starts a Service request so the Social Wall can be refreshed from the latest data.
     *
     * @param context Context to start the service from.
     */
    public static void refreshSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "refresh");
        context.startService(intent);
    }

    /**
     * Starts a Service request so the Social Wall can be fetch the next page of data.
     *
     * @param context Context to start the service from.
     */
    public static void loadMoreSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "loadMore");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands a null intent here after the process restarts the service; nothing
        // is fetched then.
        if(intent != null) {
            String action = intent.getStringExtra("action");

            OpenedEvent openedEvent = new OpenedEvent();
            JSONObject event = openedEvent.getJSON();

            if(event != null) {
                String feedString = event.optString("feeds");

                if(!TextUtils.isEmpty(feedString)) {
                    try {
                        JSONObject feed = JSONObjectInstrumentation.init(feedString);
                        String eventOid = openedEvent.getOid();

                        // A null "action" extra makes this switch throw, and an unknown action
                        // does nothing, so start this service only through refreshSocialWall or
                        // loadMoreSocialWall.
                        switch (action) {
                            case "refresh": {
                                // The fetch and the save run synchronously on the worker thread,
                                // so the broadcast below goes out only after the rows are stored.
                                parseAndSaveResult("refresh", fetchSocialWallContent("refresh", feed));
                                Intent doneRefreshingIntent = new Intent("com.pelnenix.socialwall.refreshed");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(doneRefreshingIntent);
                            }
                            break;

                            case "loadMore": {
                                // Load-more tells listeners through a content-resolver change on
                                // the item URI, not a local broadcast, so observers of that URI
                                // reload the rows.
                                parseAndSaveResult("loadMore", fetchSocialWallContent("loadMore", feed));
                                Uri uri = EventContentProvider.buildEntityUri(eventOid, "socialwall_items").build();
                                ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
                            }
                            break;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }


    /**
     * Parses the JSON result from apiServerCall and saves valid data into the database. Updates the next page URL for next time.
     *
     * @param actionType - types of actions
     * @param apiServerCall - json data results
     */
    private void parseAndSaveResult(final String actionType, JSONObject apiServerCall) {
        // A null result means there was no URL or the request failed; the saved next-page URL
        // stays unchanged then.
        if(apiServerCall != null) {
            try {
                JSONArray items = apiServerCall.getJSONArray("items");

                // if refresh used, need to clear all items to insert new batch
                if("refresh".equals(actionType)) {
                    // The whole table is cleared before the first item is parsed. If an item then
                    // fails to parse, the table keeps only the items stored before it.
                    StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "socialwall_items");
                }

                for(int i = 0; i < items.length(); i++) {
                    SocialWallItem socialWallItem = new SocialWallItem(items.getJSONObject(i));

                    // Make sure to delete if there's any existing items before inserting.
                    StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "socialwall_items",
                                                                                 "oid = ?", new String[]{socialWallItem.getOid()});

                    StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, "socialwall_items",
                                                                                        "published", socialWallItem.getContentValues());
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "parseAndSaveResult", "Unable to save social wall items " + apiServerCall);
            }

            // Save the most recent next url
            EventSetting.saveSettingValueForName(apiServerCall.optString("next", ""), "socialWallItemsNextPageUrl");
        }
    }

    /**
     * Returns the social wall URL to request for the given action.
     *
     * @param feed - feed of social wall
     * @param action - type of actions
     * @return url
     */
    protected String getSocialWallUrl(final JSONObject feed, final String action) {
        String url = "";
        switch(action) {
            case "refresh": {
                // most recent social wall content
                url = feed.optString("social", "");
            }
            break;
            case "loadMore": {
                // next page social wall content
                url = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
            }
            break;
        }
        // An unknown action returns "", which fetchSocialWallContent treats as nothing to fetch.
        return url;
    }

    /**
     * Method will create a new requester and return it's JSON response. JSON includes information about pagination to
     * be stored for later use.
     *
     * @param action - type of actions
     * @param feed - feed for social wall
     * @return jsondata
     */
    protected JSONObject fetchSocialWallContent(String action, JSONObject feed) {
        String url = getSocialWallUrl(feed, action);

        JSONObject json = null;
        // An empty URL skips the network call and returns null, and parseAndSaveResult ignores a
        // null result.
        if(!TextUtils.isEmpty(url)) {
            json = (new SocialWallJSONRequester(url)).requestJson();
        }
        return json;
    }


    /**
     * Inner class used to request social wall items.
     */
    public static class SocialWallJSONRequester extends JSONRequester {
        private final String url;

        public SocialWallJSONRequester(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

}
