// Stand-in for the polling SDK: the SDK's running state (options, survey states, current launch, worker).
package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.util.Log;

import com.zenlavo.oss.android.util.ThreadUtil;
import com.zenlavo.pollingsdk.StartOptions;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PollingSDKContext {

    private static final String TAG = "CVT_PollingSDKContext";

    /**
     * A survey launched by PollingSDK.launch and waiting to be shown by PollingSDKActivity.
     */
    public static final class Launch {
        private final ResponseInstanceKey key;
        private final Map<String, Object> metadata;

        public Launch(ResponseInstanceKey key, Map<String, Object> metadata) {
            this.key = key;
            this.metadata = metadata == null ? new HashMap<String, Object>() : new HashMap<String, Object>(metadata);
        }

        public ResponseInstanceKey getKey() {
            return key;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }
    }

    private static StartOptions startOptions;
    private static Launch currentLaunch;
    private static final Map<Long, SurveyStateUpdate.SurveyStateEnum> surveyStates =
            new LinkedHashMap<Long, SurveyStateUpdate.SurveyStateEnum>();

    /**
     * One background thread for storage writes and sync passes, so they run in order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PollingSDK-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PollingSDKContext() {
    }

    /**
     * Keeps the options and marks each survey of the group PENDING.
     */
    public static void start(StartOptions options) {
        Map<Long, SurveyStateUpdate.SurveyStateEnum> states;
        synchronized (PollingSDKContext.class) {
            startOptions = options;
            currentLaunch = null;
            surveyStates.clear();
            SurveyGroup group = options.getSurveyGroup();
            List<Long> ids = group == null ? null : group.getSurveyIds();
            if (ids != null) {
                for (Long id : ids) {
                    if (id != null) {
                        surveyStates.put(id, SurveyStateUpdate.SurveyStateEnum.PENDING);
                    }
                }
            }
            states = new LinkedHashMap<Long, SurveyStateUpdate.SurveyStateEnum>(surveyStates);
        }
        for (Map.Entry<Long, SurveyStateUpdate.SurveyStateEnum> entry : states.entrySet()) {
            report(options, entry.getKey(), entry.getValue());
        }
    }

    public static synchronized void stop() {
        startOptions = null;
        currentLaunch = null;
        surveyStates.clear();
    }

    public static synchronized StartOptions getStartOptions() {
        return startOptions;
    }

    public static synchronized Context getContext() {
        if (startOptions == null || startOptions.getContext() == null) {
            return null;
        }
        Context context = startOptions.getContext();
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized URL getBasePath() {
        return startOptions == null ? null : startOptions.getBasePath();
    }

    /**
     * The respondent access token of the survey group, or null.
     */
    public static String getRat() {
        StartOptions options = getStartOptions();
        SurveyGroup group = options == null ? null : options.getSurveyGroup();
        return group == null ? null : group.getRat();
    }

    public static synchronized Launch getCurrentLaunch() {
        return currentLaunch;
    }

    public static synchronized void setCurrentLaunch(Launch launch) {
        currentLaunch = launch;
    }

    public static synchronized Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return new LinkedHashMap<Long, SurveyStateUpdate.SurveyStateEnum>(surveyStates);
    }

    /**
     * Records the state of a survey known from the group and tells the host app's callback.
     */
    public static void setSurveyState(Long surveyId, SurveyStateUpdate.SurveyStateEnum state) {
        StartOptions options;
        synchronized (PollingSDKContext.class) {
            options = startOptions;
            if (options == null) {
                return;
            }
            if (surveyStates.containsKey(surveyId)) {
                surveyStates.put(surveyId, state);
            }
        }
        report(options, surveyId, state);
    }

    private static void report(StartOptions options, final Long surveyId, final SurveyStateUpdate.SurveyStateEnum state) {
        final SurveyStateUpdate callback = options.getSurveyStateUpdateCallback();
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.updateSurveyState(surveyId, state);
            }
        });
    }

    /**
     * Called by the upload after a pass with the responses that fully reached the server.
     */
    public static void callOnSyncCompleteListeners(Set<ResponseInstanceKey> keys) {
        for (ResponseInstanceKey key : keys) {
            if (Logger.V) Log.v(TAG, "synced " + key);
            setSurveyState(key.getSurveyId(), SurveyStateUpdate.SurveyStateEnum.SYNCED);
        }
    }

    public static void runInBackground(Runnable runnable) {
        WORKER.execute(runnable);
    }

    /**
     * Queues an upload pass of every stored answer the server has not acknowledged.
     */
    public static void requestSync() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                try {
                    UploadSyncProcess.getInstance(context).runSync();
                } catch (MalformedURLException e) {
                    if (Logger.E) Log.e(TAG, "no survey server to sync with: " + e.getMessage());
                } catch (RuntimeException e) {
                    if (Logger.E) Log.e(TAG, "sync failed", e);
                }
            }
        });
    }
}
