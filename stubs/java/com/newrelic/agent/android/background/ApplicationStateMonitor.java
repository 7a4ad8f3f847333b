/*
 * Stand-in for New Relic's background.ApplicationStateMonitor: the agent is never started, so the
 * activity start/stop notifications are not recorded.
 */
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static ApplicationStateMonitor instance;

    private ApplicationStateMonitor() {
    }

    public static synchronized ApplicationStateMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }
}
