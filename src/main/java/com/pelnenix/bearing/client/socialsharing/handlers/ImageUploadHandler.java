/*
 * Reads the whole photo file into memory and hands the bytes, the target url and the form to
 * CompassHttpClient.uploadJpeg, which reports to the callback. A file that cannot be read is
 * reported to the callback as an error, and nothing is sent.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Second step of a photo share: sends the photo file to the upload form the server handed out
 * (its "target" url, with the form's "params" as fields and the file part named by "key").
 */
public class ImageUploadHandler {

    private static final String TAG = ImageUploadHandler.class.getSimpleName();

    public static void upload(JSONObject uploadForm, String filePath, HttpClientResultCallback callback) {
        byte[] data;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(filePath));
            // The finally block closes the stream on both the success and the failure path;
            // closeQuietly ignores a null stream when the file could not be opened.
            data = IOUtils.toByteArray(in);
        } catch (IOException e) {
            CCLogger.error(TAG, "upload", "Unable to read photo " + filePath, e);
            if (callback != null) {
                callback.didFinishWithError(HubError.fromException(e));
            }
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }
        CompassHttpClient.getInstance().uploadJpeg(uploadForm.optString("target"), data, uploadForm, callback);
    }
}
