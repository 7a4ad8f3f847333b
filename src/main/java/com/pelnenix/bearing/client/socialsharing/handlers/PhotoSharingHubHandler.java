/*
 * Uploads the photo attached to a CompassItem in three chained network steps, and also updates
 * photos and checks whether a thumbnail is ready. add checks the item, the login and the network,
 * then reserveSpot posts the caption and entity link to the photo upload URL. Its reply goes to
 * uploadPhoto, which reads the new photo oid, the upload form and the finish target, and hands the
 * form and the local attachment path to ImageUploadHandler. When that upload succeeds,
 * finalizePhoto posts the access token to the finish target on a background thread. Each step's
 * error callback marks the item UPLOADING_FAILED and forwards the error to the caller's delegate.
 * The thumbnailUrl and attempts fields hold the shared state for the waitForThumbnail polling
 * loop.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to create, and update Photo item.
 */
public class PhotoSharingHubHandler
{
    public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();

    /**
     * Within this class only update uses this handler; the add chain builds its own requests.
     */
    private CompassHubHandler handler = new CompassHubHandler();

    /**
     * Uploads the photo attached to the compass item.
     *
     * @param compassItem
     */
    public void add(final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext)
    {
        // A null item is only logged: no status is set and the delegate receives no callback.
        if (compassItem == null)
        {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
        }
        else if (!AuthenticationHelper.isAuthenticated())
        {
            // The delegate is not called on this path, so the FAILED status on the item is the
            // only sign of the outcome.
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
        }
        else
        {
            // reserve a spot for the photo
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            // The network is checked after the login, so an offline but logged-out user gets the
            // login warning instead.
            if (!NetworkAvailabilityCheck.isNetworkAvailable())
            {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
            }
            else
                reserveSpot(compassUriBuilder, compassItem, delegate, metricsContext);
        }

    }

    /**
     * Step one of the chain: it asks the server for a photo record, and only a successful reply
     * moves the chain on to uploadPhoto.
     */
    private void reserveSpot(final CompassUriBuilder compassUriBuilder, final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext)
    {
        String target = compassUriBuilder.toString();
        HttpClientResultCallback callback = new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
                if (delegate != null)
                {
                    // Start events are forwarded so the caller sees the chain begin; later steps
                    // forward their own start events too.
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders headers, Object result)
            {
                // The reservation reply is passed on unparsed and the caller is not told yet;
                // uploadPhoto parses it.
                uploadPhoto(result, compassItem, delegate, metricsContext);
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                // A failed reservation ends the chain here, so nothing is uploaded or finalized.
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if (delegate != null)
                {
                    delegate.didFinishWithError(error);
                }
            }
        };

        try
        {
            // the compass item is posted in the "photo" field
            JSONObject jsonObject = new JSONObject();
            JSONObject photoJson = new JSONObject();
            photoJson.put("caption", compassItem.getMessage());
            photoJson.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photoJson.put("entity_oid", compassItem.getEntityRecordOid());
            jsonObject.put("photo", photoJson);
            // The token goes in the body, not a header, and is read again in finalizePhoto for the
            // last post.
            jsonObject.put("access_token", AuthenticationHelper.getLocalAccessToken());

            HttpClientResultCallback resultCallback = callback;
            CompassHttpClient.getInstance().post(target, jsonObject, resultCallback);
        }
        catch (Exception e)
        {
            // If building the body or starting the post throws, the exception is only logged; the
            // item status and the delegate are left unchanged.
            CCLogger.error(TAG, "reserveSpot", String.format("Exception occurred while reserving spot for photo, message : %s"
                    , e.getMessage()), e);
        }
    }

    /**
     * Uploads the photo using the upload form returned when the spot was reserved,
     * then finalizes it on the server.
     *
     * @param data          - data returned from server when reserving the spot
     * @param compassItem   - the item whose attachment is uploaded <code>CompassItem</code>
     */
    private void uploadPhoto(final Object data, final CompassItem compassItem, final HttpClientResultCallback delegate,
                             final String metricsContext)
    {
        // A null reply is only logged; the item keeps its current status and the delegate is not
        // called.
        if (data == null)
        {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            return;
        }

        try
        {
            JSONObject photoJson = JSONObjectInstrumentation.init(data.toString());
            // The reply must hold photo.oid, an _upload_form object and _finish_form.target; any
            // missing key throws a JSONException, which the catch below logs.
            final String oid = photoJson.getJSONObject("photo").getString("oid");
            JSONObject uploadFormJson = photoJson.getJSONObject("_upload_form");

            JSONObject finishFormJson = photoJson.getJSONObject("_finish_form");
            // The finish target and oid are final locals so the anonymous callback can capture
            // them for the last step.
            final String finishTarget = finishFormJson.getString("target");

            HttpClientResultCallback callback = new HttpClientResultCallback()
            {
                @Override
                public void didStartRequest()
                {
                    if (delegate != null)
                    {
                        delegate.didStartRequest();
                    }
                }

                @Override
                public void didFinishWithError(HubError error)
                {
                    // A failed file upload marks the item and forwards the error, which ends the
                    // chain before the finish post.
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if (delegate != null)
                    {
                        delegate.didFinishWithError(error);
                    }
                }

                @Override
                public void didFinishRequest(int responseCode, HttpHeaders headers, Object result)
                {
                    // The upload's own response is discarded; only its success matters for moving
                    // on to the finish step.
                    finalizePhoto(finishTarget, oid, compassItem, delegate, metricsContext);
                }
            };

            // The upload form from the server and the local attachment path together describe the
            // file transfer.
            if (compassItem != null)
                ImageUploadHandler.upload(uploadFormJson, compassItem.getAttachmentPath(), callback);
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s"
                    , e.getMessage()), e);
        }
    }

    private void finalizePhoto(final String finishTarget, final String compassItemOid, final CompassItem compassItem,
                               final HttpClientResultCallback callback, final String metricsContext)
    {
        // The caller's delegate arrives here named callback and becomes the finish post's
        // callback, so its didFinishRequest fires only for this last step, with that post's
        // response.
        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // post to finish url, notify that photo has been uploaded
                    JSONObject finishJson = new JSONObject();
                    finishJson.put("access_token", AuthenticationHelper.getLocalAccessToken());
                    CompassHttpClient.getInstance().post(finishTarget, finishJson, callback);
                }

                catch (Exception e)
                {
                    CCLogger.error(TAG, "finalizePhoto", String.format("Exception occurred while finalizing photo, message : %s"
                            , e.getMessage()), e);
                }
                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them in the default serial queue.
        thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when photo or asset_thumb_url is missing. The URL read from the JSON is passed
     * through BucketUtil.parseThumbBucketFlag before it is returned. The result is not stored in
     * the thumbnailUrl field.
     */
    final String parseThumbnailUrl(JSONObject photoResult)
    {
        String thumbnailUrl = null;

        try
        {
            JSONObject photoJson = photoResult.getJSONObject("photo");
            thumbnailUrl = photoJson.getString("asset_thumb_url");
            thumbnailUrl = BucketUtil.parseThumbBucketFlag(thumbnailUrl);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }

        return thumbnailUrl;
    }


    /*
     * The next section checks the HTTP response type of the thumbnail
     * until it changes to "image/jpeg".  Then the file is ready to be
     * served up.
     */
    /**
     * Holds the url of the thumbnail.
     */
    String thumbnailUrl;

    /**
     * The number of attempts on getting the JPEG HTTP Response type.
     */
    int attempts;

    /**
     * Checks that the http response type is JPEG.
     *
     * @param contentType The string representation of the http response
     *
     * @return True if the string is image/jpeg, false otherwise.
     */
    public static boolean isJPEG(String contentType)
    {
        // The match is exact, so a value such as "image/jpeg; charset=x" or "IMAGE/JPEG" counts as
        // not ready.
        return contentType != null && contentType.equals("image/jpeg");
    }

    /**
     * Sends a "HEAD" http request to the url and checks the http response type.
     *
     * @param url to check
     *
     * @return The http response type as a <code>String</code>
     *
     * @throws IOException
     */
    public static String getContentType(String url) throws IOException
    {
        // HEAD asks only for the headers, so the content type can be read without downloading the
        // image.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("HEAD");
        connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        final String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // The Udid header is sent only when a device id is known; the other two headers are always
        // sent.
        if (udid != null)
        {
            connection.setRequestProperty("Udid", udid);
        }
        connection.connect();
        // HttpURLConnection returns null when the response has no Content-Type, and isJPEG treats
        // that as not ready.
        return connection.getContentType();
    }

    /**
     * As long as the http response type is not JPEG,
     * sleep for 5 seconds and check again.  Retries at most 6 times.
     */
    final void waitForThumbnail()
    {
        // Reads the thumbnailUrl field, which must be set before the call; a null or bad URL
        // raises an exception that is logged, leaving contentType null so the loop retries.
        String contentType = null;
        try
        {
            contentType = getContentType(thumbnailUrl);
        }
        catch (MalformedURLException e)
        {
            CCLogger.error(TAG, "waitForThumbnail", String.format("Malformed url: %s", e.getMessage()), e);
        }
        catch (IOException e)
        {
            CCLogger.error(TAG, "waitForThumbnail", String.format("IOException: %s", e.getMessage()), e);
        }

        // attempts is incremented on every call and never reset. From zero, calls with attempts 0
        // to 5 each sleep and recurse, so there are at most 7 HEAD requests and 30 seconds of
        // sleep. A later call on the same instance starts from the old count.
        if (attempts++ < 6 && !isJPEG(contentType))
        {
            try
            {
                // The sleep blocks the calling thread, so this must not run on the UI thread.
                Thread.sleep(5000);
                waitForThumbnail();
            }
            catch (InterruptedException e)
            {
                // stop waiting when interrupted
            }
        }
    }

    /**
     * Updates an existing photo
     *
     * @param compassItem This is the compass item to update
     *
     */
    public void update(CompassItem compassItem, HttpClientResultCallback delegate)
    {
        // A null item does nothing at all; a logged-out user with an item only causes a warning,
        // and the delegate is not called in either case.
        if (!AuthenticationHelper.isAuthenticated() || compassItem == null)
        {
            if (compassItem != null)
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
        }
        else
        {
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            // The update goes to the photo upload URL with the item's oid appended as an
            // already-encoded path segment.
            compassUriBuilder.appendEncodedPath(compassItem.getOid());
            handler.doUpdate(compassUriBuilder.toString(), compassItem, delegate);
        }
    }

}
