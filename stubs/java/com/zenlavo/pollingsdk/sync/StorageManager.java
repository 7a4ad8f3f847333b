// Stand-in for the polling SDK: keeps responses and their upload state as JSON in SharedPreferences.
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * For each response key it stores the answers ("r/"), the upload state ("n/") and when each was
 * last written ("rt/", "nt/"), in the preferences file {@link #PREFS_NAME}.
 */
public class StorageManager {

    public static final String PREFS_NAME = "com.zenlavo.pollingsdk.responses";
    private static final String R_PREFIX = "r/";
    private static final String N_PREFIX = "n/";
    private static final String R_TIME_PREFIX = "rt/";
    private static final String N_TIME_PREFIX = "nt/";

    private Context context;

    public StorageManager(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String name(ResponseInstanceKey key) {
        return key.getSurveyId() + "/" + key.getContext();
    }

    /**
     * The stored answers (an RSurvey as JSON), or null.
     */
    public String getRSurvey(ResponseInstanceKey key) {
        return prefs().getString(R_PREFIX + name(key), null);
    }

    /**
     * The stored upload state (an RSurvey of NAnswers as JSON), or null.
     */
    public String getNSurvey(ResponseInstanceKey key) {
        return prefs().getString(N_PREFIX + name(key), null);
    }

    /**
     * When the answers were last stored, in ms; 0 when never.
     */
    public long getRSurveyLastModified(ResponseInstanceKey key) {
        return prefs().getLong(R_TIME_PREFIX + name(key), 0L);
    }

    /**
     * When the upload state was last stored, in ms; 0 when never.
     */
    public long getNSurveyLastModified(ResponseInstanceKey key) {
        return prefs().getLong(N_TIME_PREFIX + name(key), 0L);
    }

    /**
     * Keys of all responses that have stored answers.
     */
    public Collection<ResponseInstanceKey> getResponseKeys() {
        List<ResponseInstanceKey> keys = new ArrayList<ResponseInstanceKey>();
        for (String prefKey : prefs().getAll().keySet()) {
            if (!prefKey.startsWith(R_PREFIX)) {
                continue;
            }
            String[] parts = prefKey.substring(R_PREFIX.length()).split("/");
            if (parts.length != 2) {
                continue;
            }
            try {
                keys.add(new ResponseInstanceKey(Long.valueOf(parts[0]), UUID.fromString(parts[1])));
            } catch (IllegalArgumentException ignore) {
                // not a key this class wrote
            }
        }
        return keys;
    }

    /**
     * Stores the answers. The time stamp is kept later than the upload state's, so the answers
     * always read as newer than the last upload.
     */
    public void storeRSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        long time = Math.max(System.currentTimeMillis(), getNSurveyLastModified(key) + 1);
        store(R_PREFIX, R_TIME_PREFIX, key, json, time);
    }

    public void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        store(N_PREFIX, N_TIME_PREFIX, key, json, System.currentTimeMillis());
    }

    private void store(String prefix, String timePrefix, ResponseInstanceKey key, String json, long time)
            throws FailedToSave {
        boolean saved = prefs().edit()
                .putString(prefix + name(key), json)
                .putLong(timePrefix + name(key), time)
                .commit();
        if (!saved) {
            throw new FailedToSave("could not write " + prefix + name(key));
        }
    }
}
