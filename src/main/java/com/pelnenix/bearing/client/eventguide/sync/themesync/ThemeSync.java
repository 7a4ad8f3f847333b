/*
 * Downloads the event theme JSON from the server, then on a background thread compares its images
 * and colors with the stored theme. When either differs, it saves the new JSON, refreshes the
 * cached theme and broadcasts a theme-updated intent. Image differences go through a
 * ThemeImageUpdater that holds this object as its callback, so enqueueImage and removeImage are
 * called back here for each added, changed or removed image. An AtomicBoolean passed in by the
 * creator acts as the interrupt flag; it is checked before the request is built and again when the
 * response arrives.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {
    private static final String TAG = ThemeSync.class.getSimpleName();

    /**
     * Shared with the creator; once set through interrupt(), every later checkInterrupt call
     * throws.
     */
    private AtomicBoolean interrupt;
    private ThemeImageUpdater comparator;

    public ThemeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        comparator = new ThemeImageUpdater();
        // The updater keeps only a weak reference to this object, but ThemeSync owns the updater,
        // so the callback stays reachable for as long as this instance is.
        comparator.setCallback(this);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        getThemeFromServer(replyTo);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    @Override
    public void enqueueImage(JSONObject json) {
        // Called from compareAndUpdate for new and changed images, on the background thread
        // running updateThemes; a request is made only when the loadable reports that it does not
        // exist yet.
        ThemedLoadable loadable = new ThemedLoadable(json);
        if (!loadable.exists()) {
            ImageRequestManager.getInstance().requestImage(loadable);
        }
    }

    @Override
    public void removeImage(JSONObject json) {
        // only custom images are invalidated
        boolean isCustom = false;
        try {
            // getBoolean throws when the key is missing or not a boolean; that case is logged and
            // treated as not custom, so the old image is left in place.
            isCustom = json.getBoolean("custom");
        } catch (JSONException e) {
            CCLogger.warn(TAG, "removeImage: failed to detect if icon is custom.  assuming not.  json=" + json);
        }
        if (isCustom) {
            ThemedLoadable loadable = new ThemedLoadable(json);
            loadable.invalidate();
        }
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    private void getThemeFromServer(final Messenger replyTo) throws InterruptedException {
        CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);

        // With an empty URL no request is made and no done message is sent.
        if (!TextUtils.isEmpty(urlBuilder.toString())) {

            checkInterrupt();

            final NetworkQueue.CCJsonObjectRequest jsonRequest = new NetworkQueue.CCJsonObjectRequest(
                    Request.Method.GET, urlBuilder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            try {
                                // An interrupt that arrives while the request is in flight skips
                                // the update, but the done message below is still sent.
                                checkInterrupt();
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        updateThemes(response);
                                        return null;
                                    }
                                };
                                // Runs the comparison and saving off the response callback; the
                                // done message below is sent as soon as the task starts, not when
                                // updateThemes finishes.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (InterruptedException e) {
                                // no-op
                            }

                            SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // networkResponse is null when no HTTP response came back, so the
                            // status code is logged only when there is one.
                            if (error.networkResponse == null) {
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage());
                            } else {
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message="
                                        + error.getMessage() + " statusCode=" + error.networkResponse.statusCode);
                            }

                            SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                        }
                    });
            // JSON_UTF_8 without its parameters is the plain "application/json" type.
            jsonRequest.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);
        }
    }

    @SuppressWarnings("boxing")
    final void updateThemes(JSONObject rawThemeJson) {
        // The stored theme is the baseline and may be null; then every new image counts as new and
        // the color check reports a change.
        JSONObject rawOldThemeJson = Theme.getThemeAsJson();
        boolean imageChange = false;
        boolean colorChange = false;

        // The image callbacks fire during this comparison, before the theme is saved, so new
        // images are requested and old custom ones invalidated whether or not the save later
        // succeeds.
        imageChange = comparator.compareAndUpdate(
                        getAllThemedImages(rawOldThemeJson),
                        getAllThemedImages(rawThemeJson)
        );
        colorChange = didThemeColorsChange(
                        getAllThemedColors(rawOldThemeJson),
                        getAllThemedColors(rawThemeJson)
        );

        if(imageChange || colorChange) {
            saveTheme(rawThemeJson);
            Theme.refreshCachedThemeJson();
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
    }

    private void saveTheme(JSONObject rawThemeJson) {
        Theme theme = Theme.getEventTheme();
        theme.setColThemeJson(!(rawThemeJson instanceof JSONObject)
                    ? rawThemeJson.toString()
                    : JSONObjectInstrumentation.toString( rawThemeJson )
                );
        // A failed save is only logged; updateThemes still refreshes the cache and sends the
        // broadcast afterwards.
        try {
            theme.save();
        } catch (Exception ignored) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
        }
    }

    public static JSONObject getAllThemedImages(JSONObject jsonObject) {
        JSONObject toReturn = null;

        try {
            // Both "theme" and "images" must be JSON objects; if either is missing, getJSONObject
            // throws and null is returned, which the image comparison treats like an absent set of
            // images.
            toReturn = jsonObject != null ? jsonObject.getJSONObject("theme").getJSONObject("images") : null;
        } catch (JSONException e) {
            CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
        }

        return toReturn;
    }

    public static JSONObject getAllThemedColors(JSONObject jsonObject) {
        JSONObject toReturn = null;
        try {
            // A missing "theme" or "colors" object yields null, and didThemeColorsChange then
            // reports a change.
            toReturn = jsonObject != null ? jsonObject.getJSONObject("theme").getJSONObject("colors") : null;
        } catch (JSONException e) {
            CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
        }

        return toReturn;
    }

    protected boolean didJSONChange(JSONObject oldJson, JSONObject newJson) {
        // Starts as changed so that a null on exactly one side counts as a change; only both null
        // or equal content counts as unchanged.
        boolean changed = true;
        if (null == oldJson && null == newJson) {
            changed = false;
        } else if (null != oldJson && null != newJson) {
            //using custom jsonequals since there is no guarantee of strict ordering of json keys.
            changed = !JSONHelper.jsonEquals(oldJson, newJson);
        }
        return changed;
    }

    protected boolean didThemeColorsChange(JSONObject oldJsonObject, JSONObject newJsonObject) {

        // A null on either side counts as a change, even when both are null, for example when
        // there is no stored theme yet.
        if(oldJsonObject == null || newJsonObject == null)
            return true;

        // Collects the keys of both color maps, so both added and removed colors are seen.
        Set<String> jsonKeys = new HashSet<String>();
        String currentKey;
        JSONObject oldJson;
        JSONObject newJson;

        Iterator<?> oldIter = oldJsonObject.keys();
        Iterator<?> newIter = newJsonObject.keys();

        while (oldIter.hasNext()) {
            jsonKeys.add((String) oldIter.next());
        }

        while (newIter.hasNext()) {
            jsonKeys.add((String) newIter.next());
        }

        for (Iterator<?> iterator = jsonKeys.iterator(); iterator.hasNext();) {
            currentKey = (String) iterator.next();
            // optJSONObject returns null for a missing key and for a value that is not a JSON
            // object. For example, old {"a":{"v":1}} and new {"a":{"v":1},"b":{"v":2}} differ on
            // "b" (null versus an object), so the method returns true. Plain string values on both
            // sides compare as null and null and never count as a change.
            oldJson = oldJsonObject.optJSONObject(currentKey);
            newJson = newJsonObject.optJSONObject(currentKey);
            // Returns at the first changed key; the HashSet's iteration order does not affect the
            // result.
            if(didJSONChange(oldJson, newJson))
                return true;

        }

        return false;
    }
}
