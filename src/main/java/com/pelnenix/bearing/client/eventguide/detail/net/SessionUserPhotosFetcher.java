/*
 * Downloads the user photo gallery of one session and broadcasts the outcome to every registered
 * UserPhotosWatcher. fetchPhotosFor builds a gallery URL with the session oid as a path segment
 * plus the access token and issues an asynchronous GET through CompassHttpClient. A String
 * response is parsed into a JSONObject, and its "photos" array is mapped to Asset objects by
 * jsonToAsset before notifyWatchers delivers the list. An empty oid, a request error, a non-JSON
 * body or a missing field all go to notifyWatchersOfError instead.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionUserPhotosFetcher {

  private static final String TAG = SessionUserPhotosFetcher.class.getSimpleName();

  /**
   * Shared by every request made with this instance; watchers are called in the order they were
   * added.
   */
  private List<UserPhotosWatcher> watchers;

  public SessionUserPhotosFetcher() {
    watchers = new ArrayList<>();
  }

  public void addWatcher(UserPhotosWatcher watcher) {
    // contains compares with equals, so a watcher is stored at most once however often it is
    // added.
    if (!watchers.contains(watcher)) {
      watchers.add(watcher);
    }
  }

  public void removeWatcher(UserPhotosWatcher watcher) {
    watchers.remove(watcher);
  }

  public void fetchPhotosFor(String sessionOid) {
    // A null or empty oid fails at once, without a network call.
    if (TextUtils.isEmpty(sessionOid)) {
      notifyWatchersOfError("Failed to fetch photos - invalid session oid");
      return;
    }

    String url = getUrlForOid(sessionOid);
    CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
      @Override
      public void didStartRequest() { }

      @Override
      public void didFinishWithError(HubError hubError) {
        CCLogger.error(TAG, "fetchPhotosFor", String.format("Failed to fetch photos, hubError : %s", hubError.getHubErrorMessage()));
        notifyWatchersOfError(hubError.getHubErrorMessage());
      }

      @Override
      public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {

        // A result that is not a String is ignored, and the watchers get no callback.
        if (result instanceof String) {
          try {
            parsePhotos(JSONObjectInstrumentation.init((String) result));
          } catch (JSONException e) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            error.setHubErrorMessage("Malformed response was not json was: " + result.toString());
            didFinishWithError(error);
          }
        }
      }
    });
  }

  private void notifyWatchers(List<Asset> assets) {
    for (UserPhotosWatcher watcher : watchers) {
      watcher.photosFinishedDownloading(assets);
    }
  }

  private void notifyWatchersOfError(String error) {
    for (UserPhotosWatcher watcher : watchers) {
      watcher.photosFinishedDownloadingWithError(error);
    }
  }

  private void parsePhotos(Object result) {
    try {
      // The parameter is typed Object, so the type is checked before the cast.
      if (!(result instanceof JSONObject)) {
        String message = String.format("Unexpected result = %s", result);
        CCLogger.error(TAG, "parsePhotos", message);
        notifyWatchersOfError(message);
        return;
      }
      JSONObject body = (JSONObject) result;
      JSONArray photos = body.getJSONArray("photos");
      List<Asset> assets = new ArrayList<>(photos.length());
      // One bad photo entry throws out of the loop, so the watchers get an error and none of the
      // photos rather than a partial list.
      for (int i = 0; i < photos.length(); i++) {
        JSONObject photo = photos.getJSONObject(i);
        Asset asset = jsonToAsset(photo);
        assets.add(asset);
      }

      notifyWatchers(assets);
    } catch (JSONException e) {
      String message = String.format("Unable to parse photos for result = %s", result);
      CCLogger.error(TAG, "parsePhotos", message, e);
      notifyWatchersOfError(message);
    }
  }

  private String getUrlForOid(String sessionOid) {
    CompassUriBuilder b = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
    b.appendPath(sessionOid);
    b.appendAccessToken();
    return b.build().toString();
  }

  private Asset jsonToAsset(JSONObject photo) throws JSONException {
    Asset asset = new Asset();
    asset.setOid(photo.getString("oid"));
    // Every asset from this endpoint is tagged as a user image, whatever the JSON holds.
    asset.setAssetType("IMAGE_USER");
    asset.setAssetUrl(photo.getString("asset_url"));
    asset.setAssetPath(photo.getString("asset_path"));
    asset.setThumbnailUrl(photo.getString("asset_thumb_url"));
    asset.setThumbnailPath(photo.getString("asset_thumb_path"));
    asset.setCaption(photo.getString("caption"));
    asset.setEntityRecordOid(photo.getString("entity_oid"));
    asset.setEntityTableName(photo.getString("entity_type"));
    // getString throws when a key is missing, so every field read here is required; the two date
    // strings are converted by DateUtility.
    asset.setCreatedAt(DateUtility.stringToDate(photo.getString("created_at")));
    asset.setUpdatedAt(DateUtility.stringToDate(photo.getString("updated_at")));
    return asset;
  }
}
