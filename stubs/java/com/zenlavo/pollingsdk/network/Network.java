// Stand-in for the polling SDK: HTTP calls to the survey server (definitions in, answers out).
package com.zenlavo.pollingsdk.network;

import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Paths below the base path B of the start options; every call carries
 * "Authorization: Bearer RAT" when the survey group has a RAT:
 * <ul>
 * <li>GET  B/surveys/{surveyId} - the survey definition (see JSONHelper.parseSurvey)</li>
 * <li>POST B/surveys/{surveyId}/responses/{context} - {"context":uuid,"metadata":{..}}</li>
 * <li>POST B/surveys/{surveyId}/responses/{context}/answers/{questionId} -
 * {"answer_choices":[{"choice_id":uuid,"value":".."}]}, which replaces the earlier answer</li>
 * </ul>
 * Blocking; call off the main thread.
 */
public final class Network {

    private static final String TAG = "CVT_PollingNetwork";
    private static final int TIMEOUT_MS = 15000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Network() {
    }

    public static NetworkResponse getSurvey(Long surveyId) {
        return send("GET", "surveys/" + surveyId, null);
    }

    public static NetworkResponse submitAnswerSet(AnswerSet answerSet, ResponseInstanceKey key) {
        return send("POST", responsePath(key), JSONHelper.serializeAnswerSet(answerSet));
    }

    public static NetworkResponse submitAnswers(Long questionId, Answer answer, ResponseInstanceKey key) {
        return send("POST", responsePath(key) + "/answers/" + questionId, JSONHelper.serializeAnswer(answer));
    }

    private static String responsePath(ResponseInstanceKey key) {
        return "surveys/" + key.getSurveyId() + "/responses/" + key.getContext();
    }

    private static NetworkResponse send(String method, String path, String body) {
        URL basePath = PollingSDKContext.getBasePath();
        if (basePath == null) {
            if (Logger.E) Log.e(TAG, method + " " + path + ": no base path, PollingSDK is not started");
            return new NetworkResponse(NetworkResponse.NO_RESPONSE, null);
        }
        String base = basePath.toString();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            String rat = PollingSDKContext.getRat();
            if (rat != null && rat.length() > 0) {
                connection.setRequestProperty("Authorization", "Bearer " + rat);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? null : readAll(in);
            if (Logger.V) Log.v(TAG, method + " " + path + " -> " + code);
            return new NetworkResponse(code, text);
        } catch (IOException e) {
            if (Logger.E) Log.e(TAG, method + " " + path + " failed: " + e.getMessage());
            return new NetworkResponse(NetworkResponse.NO_RESPONSE, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
