// Stand-in for the polling SDK: what the host app hands to PollingSDK.start.
package com.zenlavo.pollingsdk;

import android.content.Context;

import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.init.UserProfile;

import java.net.URL;

public abstract class StartOptions {

    /**
     * Context the SDK stores responses under (the application context is used).
     */
    public abstract Context getContext();

    /**
     * Base URL of the survey server; survey definitions and answers go below it.
     */
    public abstract URL getBasePath();

    /**
     * Surveys the user may take, and the respondent access token (RAT) sent to the server.
     */
    public abstract SurveyGroup getSurveyGroup();

    /**
     * Respondent profile; may be null.
     */
    public abstract UserProfile getUserProfile();

    /**
     * Told about changes of each survey's state; may be null.
     */
    public abstract SurveyStateUpdate getSurveyStateUpdateCallback();
}
