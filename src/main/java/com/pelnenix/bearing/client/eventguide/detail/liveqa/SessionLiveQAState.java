/*
 * Turns a JSON response into live Q&A flags and the link used to post a question. The constructor
 * does all of the parsing once, and the getters only read the stored results.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import org.json.JSONObject;

public class SessionLiveQAState {
    private boolean enabled;
    private boolean active;
    private boolean moderator;
    private String postQuestionUrl;

    public SessionLiveQAState(JSONObject jsonData) {
        parseJson(jsonData);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isModerator() {
        return moderator;
    }

    public String getPostQuestionUrl() {
        return postQuestionUrl;
    }

    /**
     * Each missing level ("data" or "attributes") leaves the flags false and the URL null. Because
     * links are read only inside the attributes branch, links without attributes leave
     * postQuestionUrl null. A links object without "create" yields an empty string.
     */
    private void parseJson(JSONObject jsonData) {
        JSONObject data = jsonData.optJSONObject("data");

        if (data != null) {
            JSONObject attributes = data.optJSONObject("attributes");

            if (attributes != null) {
                enabled = attributes.optBoolean("enabled");
                active = attributes.optBoolean("active");
                moderator = attributes.optBoolean("moderator");

                JSONObject links = data.optJSONObject("links");

                if (links != null) {
                    postQuestionUrl = links.optString("create");
                }
            }
        }
    }
}
