/*
 * Loads one page of comments for a feed item from a hub link and keeps the paging links that came
 * with it. fetchComments checks its inputs, adds the access token to the URL and runs a GET
 * through the shared HTTP client. It then turns each entry of the response's data array into a
 * ShareComment. Connection failures become NoConnectionError, a few server statuses become
 * CommentServerException, and other request errors are kept for getHubError. hasNext and getNext
 * read the links saved by the last parse.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.net.response.Result;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment models class used to handle activity items comments
 */
public class CommentListModel {

    /**
     * Links object from the last response that had a data array; null when that response had no
     * links, so hasNext returns false.
     */
    private JSONObject links;
    /**
     * Error from the last request that was answered but failed or gave no result; set back to null
     * once a result is parsed.
     */
    private HubError hubError;

    public CommentListModel() {
    }

    /**
     * Fetches comments for a feed item using a hubUrl link
     * @param hubUrl hub link to fetch comments
     * @param commentValuesModel comment values
     * @return a list of comments
     * @throws CommentServerException Thrown in case of an error on the server side
     * @throws NoConnectionError Thrown in case of connection problems between mobile client and server
     */
    public ArrayList<ShareComment> fetchComments(String hubUrl, CommentValuesModel commentValuesModel) throws CommentServerException, NoConnectionError {

        ArrayList<ShareComment> comments = new ArrayList<>();

        // The feed item and its object must be present even though only hubUrl is used for the
        // request; a missing one is reported as a server error.
        if (commentValuesModel == null || commentValuesModel.getFeedItem() == null || commentValuesModel.getFeedItem().getObject() == null) {
            throw new CommentServerException();
        }
        if (TextUtils.isEmpty(hubUrl)) {
            throw new CommentServerException();
        }
        String url = new CompassUriBuilder(hubUrl).appendAccessToken().build().toString();
        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        final CompassHttpResult httpResult = httpClient.synchronousGet(url);
        if (httpResult == null) {
            throw new CommentServerException();
        }

        // Only NoConnectionError and TimeoutException are treated as connection problems and are
        // wrapped in a new NoConnectionError; any other error goes on to the status check and is
        // stored in hubError.
        if (httpResult.getError() != null && (httpResult.getError().getException() instanceof NoConnectionError || httpResult.getError().getException() instanceof TimeoutException)) {
            Exception thrownException = httpResult.getError().getException();
            throw new NoConnectionError(thrownException);
        } else {
            int statusCode = httpResult.getStatusCode();
            // HTTP 404, 500 and 501 stop the fetch with the status attached; any other status goes
            // on to the result check.
            if (statusCode == 404 || statusCode == 500 || statusCode == 501) {
                throw new CommentServerException(statusCode);
            }
            Result result = httpResult.getResult();
            // An error or a missing result is stored rather than thrown, and the caller gets an
            // empty list.
            if (httpResult.getError() != null || result == null) {
                hubError = httpResult.getError();
            } else {
                hubError = null;
                try {
                    JSONObject jsonObject = JSONObjectInstrumentation.init(result.toString());
                    // A body without a data array gives an empty list and keeps the links from the
                    // previous fetch.
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject shareCommentJson = jsonArray.getJSONObject(i);
                            ShareComment comment = new ShareComment(shareCommentJson);
                            comments.add(comment);
                        }
                        if (jsonObject.has("links")) {
                            setLinks(jsonObject.getJSONObject("links"));
                        } else {
                            setLinks(null);
                        }
                    }
                } catch (JSONException e) {}
            }
        }
        return comments;
    }

    /** @return {@code true} if there is a link to the next page
     */
    public boolean hasNext() {
        // A next value that is present but empty counts as no next page.
        return links != null && !TextUtils.isEmpty(links.optString("next"));
    }

    /**
     * @return the url to the next page
     */
    public String getNext() {
        return hasNext() ? links.optString("next") : null;
    }

    private void setLinks(JSONObject jsonObject) {
        this.links = jsonObject;
    }

    public HubError getHubError() {
        return hubError;
    }
}
