/*
 * Each spec names the asset folder holding one set of SQL scripts and the table that records the
 * applied version. One concrete spec covers the event schema, the other the native view scripts.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.CCLogger;

import java.io.IOException;

public abstract class MigrationSpec {

    private static final String TAG = MigrationSpec.class.getSimpleName();

    public static class EventSchemaSpec extends MigrationSpec {

        @Override
        public String getMigrationTable() {
            return "schema_migrations";
        }

        @Override
        public String getPath() {
            return "migrations";
        }
    }

    public static class NativeSpec extends MigrationSpec {

        @Override
        public String getMigrationTable() {
            return "android_view_migrations";
        }

        @Override
        public String getPath() {
            return "native-migrations";
        }
    }

    /**
     * Returns the file names in the spec's asset folder, in whatever order the asset manager gives
     * them. An empty folder gives an empty array; an I/O error is logged and gives null, which
     * callers treat as failure.
     */
    public String[] getMigrations(Context context){
        try {
            return context.getResources().getAssets().list(this.getPath());
        } catch (IOException e) {
            CCLogger.error(TAG, "getMigrations", "Unable to get migration scripts due to error listing assets.", e);
        }

        return null;
    }

    public abstract String getMigrationTable();

    public abstract String getPath();
}
