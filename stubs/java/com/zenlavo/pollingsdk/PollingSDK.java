// Stand-in for the polling SDK: entry point the host app starts, stops and launches surveys with.
package com.zenlavo.pollingsdk;

import com.zenlavo.oss.android.util.ThreadUtil;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PollingSDK {

    private PollingSDK() {
    }

    public static boolean initialized() {
        return PollingSDKContext.getStartOptions() != null;
    }

    /**
     * Keeps the options, records the group's surveys and queues an upload of answers left unsent.
     */
    public static synchronized void start(StartOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("StartOptions are required");
        }
        PollingSDKContext.start(options);
        PollingSDKContext.requestSync();
    }

    /**
     * Forgets the options and the current launch. Stored answers stay and are sent after the next
     * start.
     */
    public static synchronized void stop() {
        PollingSDKContext.stop();
        UploadSyncProcess.dirtyInstance();
    }

    /**
     * State of each survey of the group as it was at start; empty when not started.
     */
    public static Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return PollingSDKContext.getSurveyStates();
    }

    /**
     * Sets up the survey for PollingSDKActivity and calls back SUCCESS (the host app then opens
     * the activity), or NOT_READY when the survey is not in the group, there is no context, or the
     * survey server does not give the survey (it is closed). The callback runs on the main thread.
     *
     * @param context  names this response; launching again with it edits the same answers
     * @param metadata sent with the response's answer set
     */
    public static void launch(Long surveyId, UUID context, Map<String, Object> metadata, final LaunchStatus callback)
            throws NotInitializedException {
        StartOptions options = PollingSDKContext.getStartOptions();
        if (options == null) {
            throw new NotInitializedException("PollingSDK.start has not been called");
        }
        SurveyGroup group = options.getSurveyGroup();
        final List<Long> surveyIds = group == null ? null : group.getSurveyIds();
        final Long id = surveyId;
        final UUID responseContext = context;
        final Map<String, Object> responseMetadata = metadata;
        // the survey server is asked whether the survey is open before the launch is answered
        PollingSDKContext.runInBackground(new Runnable() {
            @Override
            public void run() {
                final LaunchStatus.LaunchStateEnum state;
                if (id == null || responseContext == null || surveyIds == null || !surveyIds.contains(id)) {
                    state = LaunchStatus.LaunchStateEnum.NOT_READY;
                } else if (!Network.getSurvey(id).isSuccessful()) {
                    PollingSDKContext.setSurveyState(id, SurveyStateUpdate.SurveyStateEnum.UNAVAILABLE);
                    state = LaunchStatus.LaunchStateEnum.NOT_READY;
                } else {
                    PollingSDKContext.setCurrentLaunch(
                            new PollingSDKContext.Launch(new ResponseInstanceKey(id, responseContext), responseMetadata));
                    state = LaunchStatus.LaunchStateEnum.SUCCESS;
                }
                if (callback != null) {
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(state);
                        }
                    });
                }
            }
        });
        // a launch is also a good moment to retry answers that failed to upload
        PollingSDKContext.requestSync();
    }
}
