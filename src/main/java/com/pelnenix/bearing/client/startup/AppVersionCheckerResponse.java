/*
 * Holds the parsed reply of the app version check: a status string plus the title, message and
 * download link that the dialog shows. It can be built from a raw JSON string or a JSONObject, and
 * it travels between components as a Parcelable. The status text is turned into the Status enum
 * only when it is read, and SUPPORTED is the fallback. The other fields are parsed only for a
 * status other than SUPPORTED.
 */
package com.pelnenix.bearing.client.startup;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AppVersionCheckerResponse implements Parcelable {

    private static final String TAG = AppVersionCheckerResponse.class.getSimpleName();
    private String status;
    private String title;
    private String message;
    private String downloadUrl;

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other moves values into the wrong fields.
     */
    protected AppVersionCheckerResponse(Parcel in) {
        status = in.readString();
        title = in.readString();
        message = in.readString();
        downloadUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(downloadUrl);
    }

    public static final Creator<AppVersionCheckerResponse> CREATOR = new Creator<AppVersionCheckerResponse>() {
        @Override
        public AppVersionCheckerResponse createFromParcel(Parcel in) {
            return new AppVersionCheckerResponse(in);
        }

        @Override
        public AppVersionCheckerResponse[] newArray(int size) {
            return new AppVersionCheckerResponse[size];
        }
    };

    public enum Status {
        SUPPORTED,
        NOTICE,
        UNSUPPORTED
    }

    /**
     * Constructors
     **/

    public AppVersionCheckerResponse(String response) {
        try {
            // getString throws JSONException when a key is missing, and the catch then leaves any
            // field not yet assigned as null. For example, a NOTICE body without download_url
            // keeps its status, title and message.
            JSONObject jsonResponse = new JSONObject(response);
            status = jsonResponse.getString("status");

            // For a SUPPORTED status the title, message and download_url keys are not required and
            // are not read.
            if (getStatus() != Status.SUPPORTED) {
                title = jsonResponse.getString("title");
                message = jsonResponse.getString("message");
                downloadUrl = jsonResponse.getString("download_url");
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "AppVersionCheckerResponse", "Error parsing Json", e);
        }
    }

    public AppVersionCheckerResponse(JSONObject response) {
        // A null body leaves every field null, and getStatus then reports SUPPORTED.
        if (response != null) {
            try {
                status = response.getString("status");

                if (getStatus() != Status.SUPPORTED) {
                    title = response.getString("title");
                    message = response.getString("message");
                    downloadUrl = response.getString("download_url");
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "AppVersionCheckerResponse", "Error parsing Json", e);
            }
        }
    }

    /**
     * Getters
     **/

    // everything is supported by default
    public Status getStatus() {
        // Matching ignores case, so "notice" maps to NOTICE. Any other text reads as SUPPORTED.
        try {
            return (status == null) ? Status.SUPPORTED : Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Status.SUPPORTED;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDownloadUrl() {
        //play store
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.equals(JSONObject.NULL.toString())) {
            downloadUrl = "https://play.google.com/store/apps";
        }

        return downloadUrl;
    }
}
