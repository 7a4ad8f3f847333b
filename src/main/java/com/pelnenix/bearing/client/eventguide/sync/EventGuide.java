/*
 * Lazily created app-wide instance whose only state is one DatabaseManager, so every getInstance
 * caller shares the same manager.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.util.db.DatabaseManager;

/**
 * The event guide as a whole, seen from the sync code: one instance for the app, holding the
 * database manager that tells observers which synced tables changed.
 */
public class EventGuide {

    private static EventGuide instance;

    private final DatabaseManager databaseManager = new DatabaseManager();

    protected EventGuide() {
    }

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized EventGuide getInstance() {
        if (instance == null) {
            instance = new EventGuide();
        }
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
