/*
 * Describes one job for EventDownloadService and is built through the nested Builder, so callers
 * set only the fields their task type needs. A prepare request names the event and may carry a
 * directory info url or a known event record, while a big sync carries the database url. Nothing
 * is checked on build. Unset strings and the record stay null, the task type stays 0 and
 * isUserInitiated stays false.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import org.json.JSONObject;

/**
 * A request to {@link EventDownloadService}, sent as the obj of a Message. taskType 3 prepares
 * (downloads) an event, 4 runs a big sync of its database.
 */
public class EventDownloadRequest {

    private final int taskType;
    private final boolean isUserInitiated;
    private final String directoryInfoUrl;
    private final String databaseUrl;
    private final String eventOid;
    private final JSONObject eventJSON;

    /**
     * The builder's values are copied into final fields, so later builder calls do not change a
     * request already built. The JSONObject reference is shared, not copied.
     */
    private EventDownloadRequest(Builder builder) {
        this.taskType = builder.taskType;
        this.isUserInitiated = builder.isUserInitiated;
        this.directoryInfoUrl = builder.directoryInfoUrl;
        this.databaseUrl = builder.databaseUrl;
        this.eventOid = builder.eventOid;
        this.eventJSON = builder.eventJSON;
    }

    public int getTaskType() {
        return taskType;
    }

    public boolean isUserInitiated() {
        return isUserInitiated;
    }

    /**
     * @return the url the event record is fetched from (the directory's directory_info_url), or
     *         null to use the hub's event url
     */
    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    /**
     * @return the url of the event database zip, for a big sync
     */
    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getEventOid() {
        return eventOid;
    }

    /**
     * @return the event record known to the caller, or null
     */
    public JSONObject getEventJSON() {
        return eventJSON;
    }

    @Override
    public String toString() {
        // The event record is not part of the text; only the scalar fields are printed.
        return String.format("EventDownloadRequest{taskType=%d, eventOid=%s, isUserInitiated=%s, directoryInfoUrl=%s, databaseUrl=%s}",
                taskType, eventOid, isUserInitiated, directoryInfoUrl, databaseUrl);
    }

    public static class Builder {
        private int taskType;
        private boolean isUserInitiated;
        private String directoryInfoUrl;
        private String databaseUrl;
        private String eventOid;
        private JSONObject eventJSON;

        /**
         * If this is never called the type stays 0, which is neither 3 nor 4.
         */
        public Builder taskType(int taskType) {
            this.taskType = taskType;
            return this;
        }

        public Builder isUserInitiated(boolean isUserInitiated) {
            this.isUserInitiated = isUserInitiated;
            return this;
        }

        public Builder directoryInfoUrl(String directoryInfoUrl) {
            this.directoryInfoUrl = directoryInfoUrl;
            return this;
        }

        public Builder databaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder eventJSON(JSONObject eventJSON) {
            this.eventJSON = eventJSON;
            return this;
        }

        public EventDownloadRequest build() {
            // A builder can be reused; each build takes its current values.
            return new EventDownloadRequest(this);
        }
    }
}
