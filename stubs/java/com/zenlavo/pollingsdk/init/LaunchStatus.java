// Stand-in for the polling SDK: callback telling the host app how PollingSDK.launch went.
package com.zenlavo.pollingsdk.init;

public interface LaunchStatus {

    enum LaunchStateEnum {
        /** The survey is set up; the host app opens PollingSDKActivity. */
        SUCCESS,
        /** The survey is not in the survey group (or has no response context). */
        NOT_READY,
        /** PollingSDK.start was not called (reported by the host app itself). */
        SDK_NOT_INITIALIZED
    }

    void call(LaunchStateEnum launchStateEnum);
}
