/*
 * Checked wrapper for a failed schema check; getMigrationScriptsToRun catches it and returns null.
 */
package com.pelnenix.bearing.client.util.db;

public class MigrationException extends Exception {
    public MigrationException(String message, Throwable e){
        super(message, e);
    }
}
