/*
 * Decides whether a poll or survey banner for one session should show, and records its dismissal
 * so it stays hidden afterwards. A Builder collects the event, session, times and type, and
 * build() attaches an AlertBannerManager for the event. shouldDisplay() checks the time window for
 * the type and then asks the manager whether the banner's id was dismissed. dismiss() stores that
 * same id, so both calls must see the same type and oids for a dismissal to stick.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import java.util.Date;

/**
 * This alert banner will handle both Polls and Surveys, either during session or post session.
 */
public class SurveyPollAlertBanner implements AlertBannerActions {

    private final AlertBannerManager manager;
    private final String eventOid;
    private final String sessionOid;
    private final Date startDateTime;
    private final Date endDateTime;
    /**
     * Type 0 gives the in-session poll banner and type 1 the post-session survey banner. The
     * Builder leaves it at 0 unless type() is called, and any other value makes shouldDisplay
     * false.
     */
    private int type;

    private SurveyPollAlertBanner(Builder builder) {
        eventOid = builder.eventOid;
        sessionOid = builder.sessionOid;
        startDateTime = builder.startDateTime;
        endDateTime = builder.endDateTime;
        manager = builder.manager;
        type = builder.type;
    }

    @Override
    public boolean shouldDisplay() {
        boolean shouldDisplay = false;
        if (manager != null) {
            switch (type) {
                case 0:
                    // The time check runs first, so outside the window the stored flag is never
                    // read.
                    shouldDisplay = isDuringSession() && !hasPreviouslyBeenDismissed();
                    break;
                case 1:
                    shouldDisplay = isPostSession() && !hasPreviouslyBeenDismissed();
                    break;
            }
        }
        return shouldDisplay;
    }

    boolean hasPreviouslyBeenDismissed() {
        String uniqueId = generateUniqueId();
        return manager.hasBeenDismissed(uniqueId);
    }

    private boolean isPostSession() {
        // This is strictly after the end. At exactly endDateTime it is false while isDuringSession
        // is true, so the two windows never overlap.
        return System.currentTimeMillis() > endDateTime.getTime();
    }

    private boolean isDuringSession() {
        long currentTime = System.currentTimeMillis();
        long startTime = startDateTime.getTime();
        long endTime = endDateTime.getTime();
        // Both bounds are inclusive: with start 1000 and end 2000 ms, every time from 1000 through
        // 2000 counts as during the session.
        return (startTime <= currentTime && currentTime <= endTime);
    }

    @Override
    public void dismiss() {
        manager.setDismissed(generateUniqueId());
    }

    /**
     * Given the retrieved {@code type} and {@code eventOid} and {@code sessionOid} this will create a unique identifier associated
     * to the current Alert objects type and session oid. Suffixes will be appended to the {@code uniqueId} depending on the {@code
     * type}.
     *
     * @return The id.
     */
    private String generateUniqueId() {

        String uniqueId = null;
        // With eventOid "E1" and sessionOid "S9", type 0 yields "E1/S9/polls" and type 1 yields
        // "E1/S9/surveys", so poll and survey dismissals for one session are stored apart.
        switch (type) {
            case 0:
                uniqueId = String.format("%1s/%2s/polls", eventOid, sessionOid);
                break;
            case 1:
                uniqueId = String.format("%1s/%2s/surveys", eventOid, sessionOid);
                break;
        }
        return uniqueId;
    }

    public static class Builder {

        private AlertBannerManager manager;
        private String sessionOid;
        private Date endDateTime;
        private Date startDateTime;
        private String eventOid;
        private int type;

        public SurveyPollAlertBanner build() {
            // Creates a fresh manager from whatever eventOid holds now, so every built banner has
            // a non-null manager.
            manager = new AlertBannerManager(eventOid);
            return new SurveyPollAlertBanner(this);
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            manager = new AlertBannerManager(eventOid);
            return this;
        }

        public Builder sessionOid(String sessionOid) {
            this.sessionOid = sessionOid;
            return this;
        }

        public Builder endDateTime(Date endDateTime) {
            this.endDateTime = endDateTime;
            return this;
        }

        public Builder startDateTime(Date startDateTime) {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }
    }
}
