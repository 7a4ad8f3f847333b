package com.pelnenix.bearing.client.model;

import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.StringUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * This class is used for request survey access token for an event.
 * The received access token will be saved into the app settings.
 */
public class SurveyRespondentAccessToken {

    private static final String TAG = SurveyRespondentAccessToken.class.getSimpleName();

    /**
     * Request survey respondents access token for all downloaded events.
     */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        List<Event> events = Event.getDownloadedEvents();
        // Blocking requests may not run on the main thread, so the async variant is used there and
        // the synchronous one elsewhere.
        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());

        for (Event event : events) {
            if (isUiThread) {
                asyncRequestNewRespondentAccessTokenForEvent(event.getOid());
            } else {
                requestNewRepondentAccessTokenForEvent(event.getOid());
            }
        }
    }

    /**
     * Request respondent access token for provide event oid.
     * If we have already have a same access token locally, we will ignore this request.
     *
     * @param eventOid event oid
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid) {
        requestNewRepondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * Request respondent access token for provided event oid.
     *
     * @param eventOid     event oid
     * @param isForceRenew force create access token with user oid.
     *                     If we have already have a same access token locally,
     *                     and you want rebuild access token with user oid,
     *                     pass <b>true<b/> for this parameter
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid, boolean isForceRenew) {
        String userOid = getUserOidForEvent(eventOid);

        //respondent access token already exists. If just retrieve anonymous token again, there is no need to do this.
        if ((isForceRenew && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {

            String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);
            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }
            JSONObject data = new JSONObject();

            String accessToken = getRespondentAccessTokenForEvent(eventOid);
            String respondentId = getRespondentIdForEvent(eventOid);

            try {
                if (!TextUtils.isEmpty(userOid))
                    data.put("user_oid", userOid);
                if (!TextUtils.isEmpty(respondentId))
                    data.put("respondent_id", respondentId);
                if (!TextUtils.isEmpty(accessToken))
                    data.put("survey_token", accessToken);
            } catch (JSONException ex) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }
            CompassHttpResult compassResult;
            // An existing token held by a known user is updated with PUT; every other case asks
            // for a new token with POST.
            if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(accessToken)) {
                compassResult = CompassHttpClient.getInstance().synchronousPut(url, data);
            } else {
                compassResult = CompassHttpClient.getInstance().synchronousPost(url, data);
            }
            HubError error = compassResult.getError();
            if (error != null) {
                CCLogger.error(TAG, "updateSurveys for event", error.getHubErrorMessage());
                return;
            } else {
                Result result = compassResult.getResult();
                Object object = result != null ? result.getObject() : null;
                // Only a JSON object response is parsed; a response with an empty survey_token
                // leaves the stored token unchanged.
                if (object != null && object instanceof JSONObject) {
                    String retrieveAccessToken = parseAccessTokenFromJSON((JSONObject) object);
                    String retrieveRespondentId = parseRespondentIdFromJSON((JSONObject) object);
                    if (!TextUtils.isEmpty(retrieveAccessToken)) {
                        // A null user oid is stored as an empty string, the same value
                        // isAccessTokenPresent compares against for anonymous users.
                        saveRespondentForEvent(eventOid, userOid == null ? "" : userOid, retrieveRespondentId, retrieveAccessToken);
                    }
                }

            }
        }
    }

    public static boolean isAccessTokenPresent(String userOid, String eventOid) {
        //respondent access token already exists. If just retrieve anonymous token again, there is no need to do this.
        String oidToCheck = userOid == null ? "" : userOid;
        JSONObject jsonRespondents = getAllRespondents();
        boolean isPresent = false;
        if (jsonRespondents != null) {
            JSONObject jsonObject = jsonRespondents.optJSONObject(eventOid);
            if (jsonObject != null) {
                //userOid equals to current access token bind userOid
                isPresent = oidToCheck.equals(jsonObject.optString("user_oid"));
            }
        }
        return isPresent;
    }

    /**
     * Asynchronously request respondent access token for provide event oid.
     * If we have already have a same access token locally, we will ignore this request.
     *
     * @param eventOid event oid
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(String eventOid) {
        asyncRequestNewRespondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * Asynchronously request respondent access token for provided event oid.
     *
     * @param eventOid     event oid
     * @param isForceRenew force create access token with user oid.
     *                     If we have already have a same access token locally,
     *                     and you want rebuild access token with user oid,
     *                     pass <b>true<b/> for this parameter
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(String eventOid, boolean isForceRenew) {
        final String userOid = getUserOidForEvent(eventOid);

        //respondent access token already exists. If just retrieve anonymous token again, there is no need to do this.
        if ((isForceRenew && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {

            final String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);
            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }
            JSONObject data = new JSONObject();

            String accessToken = getRespondentAccessTokenForEvent(eventOid);
            String respondentId = getRespondentIdForEvent(eventOid);

            try {
                if (!TextUtils.isEmpty(userOid))
                    data.put("user_oid", userOid);
                if (!TextUtils.isEmpty(respondentId))
                    data.put("respondent_id", respondentId);
                if (!TextUtils.isEmpty(accessToken))
                    data.put("survey_token", accessToken);
            } catch (JSONException ex) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }

            HttpClientResultCallback callBack = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                    //keep empty
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    if (hubError != null) {
                        CCLogger.error(TAG, "updateSurveys for event", hubError.getHubErrorMessage());
                    }
                }

                @Override
                public void didFinishRequest(int status, HttpHeaders headers, Object result) {
                    JSONObject resultObject = null;
                    try {
                        // The async callback receives the body as a String and parses it itself,
                        // unlike the synchronous path, which gets a parsed Result.
                        if (result instanceof String) {
                            resultObject = new JSONObject(result.toString());
                            String retrieveAccessToken = parseAccessTokenFromJSON(resultObject);
                            String retrieveRespondentId = parseRespondentIdFromJSON(resultObject);
                            if (!TextUtils.isEmpty(retrieveAccessToken)) {
                                saveRespondentForEvent(eventOid, userOid == null ? "" : userOid, retrieveRespondentId, retrieveAccessToken);
                            }
                        }
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                    }
                }
            };

            //update an existing token of a known user with PUT, otherwise POST
            if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(accessToken)) {
                CompassHttpClient.getInstance().put(url, data, callBack);
            } else {
                CompassHttpClient.getInstance().post(url, data, callBack);
            }
        }
    }

    public static String getUserOidForEvent(String eventOid) {
        String oid = null;

        //retrieve user oid to put request
        if (User.getInstance().isAuthenticatedAsAppUser()) {
            oid = User.getInstance().getOid();
        } else {
            UserProfile eventProfile = UserProfile.getEventProfile(eventOid);
            oid = eventProfile != null ? eventProfile.getUserOid() : null;
        }
        return oid;
    }

    public static void saveRespondentForEvent(String eventOid, String userOid, String respondentId, String accessToken) {
        JSONObject jsonToUpdate = getAllRespondents();
        boolean isAccessTokenChanged = true;
        try {
            JSONObject newToken = new JSONObject().put("survey_token", accessToken).put("user_oid", userOid).put("respondent_id", respondentId);
            if (jsonToUpdate == null) {
                jsonToUpdate = new JSONObject();
            } else {
                JSONObject currentToken = jsonToUpdate.optJSONObject(eventOid);
                //if old token and new token both exist and the same, no need to save new token.
                if (currentToken != null && JSONHelper.jsonEquals(currentToken, newToken)) {
                    return;
                }
                // A polling restart is needed only when the survey_token string itself differs; a
                // change to only user_oid or respondent_id still saves but does not restart.
                isAccessTokenChanged = !(currentToken != null && currentToken.optString("survey_token", "").equals(accessToken));
            }

            jsonToUpdate.put(eventOid, newToken);

            SettingsHelper.saveAppSettingValueForName(jsonToUpdate.toString(), "respondent_access_tokens");
        } catch (JSONException e) {
            CCLogger.error(TAG, "fail to save access token for event with eventOid = " + eventOid);
        }
        //if access token changed, reinitialize polling SDK
        String selectedEventOid = Event.getSelectedEventOid();
        // The polling SDK is reinitialized only for the selected event. This check also runs after
        // a failed save, because the catch block does not return.
        if (isAccessTokenChanged && selectedEventOid != null && (selectedEventOid.equals(eventOid))) {
            SurveyPollingInitializer.getInstance().forceInitializePollingSDK(eventOid);
        }
    }

    public static String parseAccessTokenFromJSON(JSONObject result) {
        // optString returns an empty string when the key is missing, so callers test with isEmpty
        // and not for null.
        return result != null ? result.optString("survey_token") : "";
    }

    public static String parseRespondentIdFromJSON(JSONObject result) {
        return result != null ? result.optString("respondent_id") : "";
    }

    //retrieve one respondent access token
    public static String getRespondentAccessTokenForEvent(String eventOid) {
        JSONObject jsonRespondents = getAllRespondents();
        // The result is null when no entry is stored, and an empty string when the entry lacks the
        // key.
        String accessToken = null;
        if (jsonRespondents != null) {
            JSONObject jsonRespondent = jsonRespondents.optJSONObject(eventOid);
            if (jsonRespondent != null) {
                accessToken = jsonRespondent.optString("survey_token");
            }
        }
        return accessToken;
    }

    public static String getRespondentIdForEvent(String eventOid) {
        JSONObject jsonRespondents = getAllRespondents();
        String respondentId = null;
        if (jsonRespondents != null) {
            JSONObject jsonRespondent = jsonRespondents.optJSONObject(eventOid);
            if (jsonRespondent != null) {
                respondentId = jsonRespondent.optString("respondent_id");
            }
        }
        return respondentId;
    }

    //get all respondent access tokens
    public static JSONObject getAllRespondents() {
        JSONObject jsonRespondents = null;
        Object result = SettingsHelper.settingJSONForName("respondent_access_tokens", DBContext.DBContextType.APP);
        if (result != null && result instanceof JSONObject) {
            jsonRespondents = (JSONObject) result;
        }

        return jsonRespondents;
    }

    public static void clearRespondentForEvent(String eventOid) {
        JSONObject jsonRespondents = getAllRespondents();
        if (jsonRespondents != null && !TextUtils.isEmpty(eventOid)) {
            try {
                // Putting null with org.json removes the key, so the event then has no stored
                // entry.
                jsonRespondents.put(eventOid, null);
                SettingsHelper.saveAppSettingValueForName(jsonRespondents.toString(), "respondent_access_tokens");
            } catch (JSONException e) {
                CCLogger.error(TAG, "fail to clear access token for event with eventOid = " + eventOid);
            }
        }
    }

    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        // The entry is cleared and a new anonymous token requested only when no stored token is
        // already bound to the empty user oid.
        if (!isAccessTokenPresent("", eventOid)) {
            clearRespondentForEvent(eventOid);
            SurveyPollingInitializer.getInstance().stopPollingSDK();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                asyncRequestNewRespondentAccessTokenForEvent(eventOid);
            } else {
                requestNewRepondentAccessTokenForEvent(eventOid);
            }
        }
    }
}
