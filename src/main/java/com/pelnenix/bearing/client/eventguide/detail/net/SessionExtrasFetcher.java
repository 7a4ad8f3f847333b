/*
 * Requests extra data for one or more sessions from the V3_ACTIVITIY_FETCH_EXTRAS endpoint and
 * hands the parsed results to a weakly held IUpdatesSessionExtras delegate. fetchExtrasForOid
 * wraps a single oid in a list for fetchExtrasForOids, which builds the URL with getUrlForOids and
 * issues an asynchronous GET through the shared CompassHttpClient. A String response is read as a
 * JSON array and passed to parseResults, which collects each element's "activity" object. Request
 * errors report finishedFetchingExtras(true, null) instead, and each report first checks that the
 * delegate is still reachable.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionExtrasFetcher {
  private static final String TAG = SessionExtrasFetcher.class.getSimpleName();

  /**
   * Weak, so a pending request does not keep the delegate alive; it may already be null when a
   * callback fires.
   */
  private WeakReference<IUpdatesSessionExtras> delegateRef;

  public SessionExtrasFetcher(IUpdatesSessionExtras delegate) {
    delegateRef = new WeakReference<>(delegate);
  }

  private IUpdatesSessionExtras getDelegate() {
    return delegateRef == null ? null : delegateRef.get();
  }

  /**
   * Fetch extras for the session represented by the given oid.
   */
  public void fetchExtrasForOid(String oid) {
    // A null oid is ignored, with no request and no delegate callback.
    if (oid != null) {
      ArrayList<String> toFetch = new ArrayList<>(1);
      toFetch.add(oid);
      fetchExtrasForOids(toFetch);
    }
  }

  /**
   * Fetch extras for the sessions represented by the given list of oids.
   * @param oids the oids of the sessions for which we want the extras.
   */
  public void fetchExtrasForOids(List<String> oids) {
    // A null or empty list returns before any network call, so the delegate hears nothing.
    if (oids == null || oids.size() == 0) {
      return;
    }

    CompassHttpClient.getInstance().get(getUrlForOids(oids), new HttpClientResultCallback() {

      @Override
      public void didStartRequest() {}

      @Override
      public void didFinishWithError(HubError hubError) {
        CCLogger.warn(TAG, String.format("Error fetching session extras JSON: %s", hubError.getMessage()) );
        if (getDelegate() == null) {
          return;
        }

        getDelegate().finishedFetchingExtras(true, null);
      }

      @Override
      public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        // A result that is not a String is dropped without any delegate callback.
        if (!(result instanceof String)) {
          return;
        }

        JSONArray jsonArray;
        try {
          jsonArray = JSONArrayInstrumentation.init((String)result);
          parseResults(jsonArray);
        } catch (JSONException e) {
          CCLogger.error(TAG, "parseResults", "failed to get JSONObject from result: " + result, e);
        }
      }
    });
  }

  protected String getUrlForOids(List<String> oids) {
    CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ACTIVITIY_FETCH_EXTRAS);
    // All oids go into a single activity_oids query parameter joined by the given separator, so
    // ["a","b"] is fetched in one request.
    builder.appendQueryParameter("activity_oids", StringUtility.componentsJoinedByString(oids, "'"));
    return builder.build().toString();
  }

  protected void parseResults(JSONArray results) {
    ArrayList<JSONObject> parsedResults = new ArrayList<>(results.length());
    // An element that is not an object or lacks an "activity" object throws JSONException, is
    // logged and skipped, so the list can be shorter than the array; for example, three elements
    // where the second has no activity yield two sessions.
    for(int i = 0; i < results.length(); i++) {
      JSONObject object, session = null;
      try {
        object = results.getJSONObject(i);
        if (object != null && object.getJSONObject("activity") != null) {
          session = object.getJSONObject("activity");
        }
      } catch (JSONException e) {
        CCLogger.error(TAG, "parseResults", "failed to get JSONObject", e);
        session = null;
      }

      if (session != null) {
        parsedResults.add(session);
      }
    }

    if (getDelegate() == null) {
      return;
    }

    // false marks success; the list may be empty when no element carried an activity.
    getDelegate().finishedFetchingExtras(false, parsedResults);
  }
}
