// Stand-in for the polling SDK: the surveys a user may take and the token to send with answers.
package com.zenlavo.pollingsdk.init;

import java.util.List;

public interface SurveyGroup {

    /**
     * Ids of the surveys that can be launched; read each time the SDK needs them.
     */
    List<Long> getSurveyIds();

    /**
     * Respondent access token (RAT), sent to the survey server as a bearer token.
     */
    String getRat();
}
