// Stand-in for the polling SDK: base of the SDK's sync passes (storage, dirty flag, one pass).
package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.net.MalformedURLException;
import java.util.Map;

public abstract class SyncProcess {

    protected final StorageManager storageManager;
    private volatile boolean dirtyStorage;

    /**
     * @throws MalformedURLException when the SDK has no survey server base path to sync with
     */
    protected SyncProcess(Context context) throws MalformedURLException {
        if (PollingSDKContext.getBasePath() == null) {
            throw new MalformedURLException("PollingSDK has no survey server base path");
        }
        storageManager = new StorageManager(context);
    }

    /**
     * True when the storage behind this process changed, so a new process should be made.
     */
    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }

    /**
     * The responses that have something to send, each holding only what is still to send.
     */
    public abstract Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync();

    abstract void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> data);

    /**
     * One blocking sync pass: finds what needs sending and sends it. Call off the main thread.
     */
    public synchronized void runSync() {
        Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> data = getDataNeedingSync();
        if (!data.isEmpty()) {
            sync(data);
        }
    }
}
