// Stand-in for the polling SDK: callback reporting each survey's state inside the SDK.
package com.zenlavo.pollingsdk.init;

public interface SurveyStateUpdate {

    enum SurveyStateEnum {
        /** Known from the survey group; its definition has not been loaded yet. */
        PENDING,
        /** Its definition was loaded from the survey server. */
        READY,
        /** Its definition could not be loaded. */
        UNAVAILABLE,
        /** All stored answers for one of its responses reached the server. */
        SYNCED
    }

    void updateSurveyState(Long surveyId, SurveyStateEnum surveyStateEnum);
}
