/*
 * Creates and maintains the SQLite file behind the game content provider, but builds its tables
 * only while the "game" feature setting is on. onCreate creates seven data tables plus a
 * game_version marker table and writes one row to it. onOpen builds the tables on a later open if
 * the marker table is missing, and onUpgrade drops and recreates all of them. The inner
 * GameVersion class owns the marker: it writes the row and checks sqlite_master to see whether the
 * table exists.
 */
package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class GameDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Holds no state; it only groups the marker-table helpers that onCreate and onOpen call.
	 */
	GameVersion gameVersion = new GameVersion();
	
	public GameDatabaseHelper(Context context) {
        // When an existing file records a lower version than this, SQLiteOpenHelper calls
        // onUpgrade, which wipes and rebuilds the game tables.
        super(context, "game.db", null, 13); // database version 13
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    	// When the "game" feature is off, no tables are created, yet the database version is still
    	// recorded. Enabling the feature later creates the tables on the next open (see onOpen).
    	if (ApplicationSettings.isFeatureEnabled("game")) {
    		// The instanceof test is false for the database passed in, so each statement here runs
    		// through SQLiteInstrumentation.execSQL.
    		if (!(database instanceof SQLiteDatabase)) {
		        database.execSQL("CREATE TABLE achievements (" +
		                "event_oid varchar(255) NOT NULL," +
		                "uid varchar(255) NOT NULL," +
		                "category_uid  varchar(255) NOT NULL," +
		                "name varchar(255) NOT NULL," +
		                "completion_title varchar(255) NOT NULL," +
		                "completion_text text," +
		                "points INTEGER," +
		                "position INTEGER" +
		                ")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE achievements (" +
		                "event_oid varchar(255) NOT NULL," +
		                "uid varchar(255) NOT NULL," +
		                "category_uid  varchar(255) NOT NULL," +
		                "name varchar(255) NOT NULL," +
		                "completion_title varchar(255) NOT NULL," +
		                "completion_text text," +
		                "points INTEGER," +
		                "position INTEGER" +
		                ")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        database.execSQL("CREATE TABLE categories (" +
		                "event_oid varchar(255) NOT NULL," +
		                "uid varchar(255) NOT NULL," +
		                "name varchar(255) NOT NULL," +
		                "position INTEGER" +
		                ")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE categories (" +
		                "event_oid varchar(255) NOT NULL," +
		                "uid varchar(255) NOT NULL," +
		                "name varchar(255) NOT NULL," +
		                "position INTEGER" +
		                ")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        database.execSQL("CREATE TABLE game_info (" +
		                "event_oid varchar(255) NOT NULL," +
		                "enabled INTEGER," +
		                "ends_at datetime," +
		                "end_date datetime," +
		                "end_time datetime," +
		                "time_zone varchar(255)" + 
		                ")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE game_info (" +
		                "event_oid varchar(255) NOT NULL," +
		                "enabled INTEGER," +
		                "ends_at datetime," +
		                "end_date datetime," +
		                "end_time datetime," +
		                "time_zone varchar(255)" + 
		                ")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        database.execSQL("CREATE TABLE rule_actions(" +
		                "event_oid varchar(255) NOT NULL," +
		                "achievement_uid varchar(255) NOT NULL," +
		                "trigger_name varchar(255) NOT NULL," +
		                "times INTEGER" +
		                ")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE rule_actions(" +
		                "event_oid varchar(255) NOT NULL," +
		                "achievement_uid varchar(255) NOT NULL," +
		                "trigger_name varchar(255) NOT NULL," +
		                "times INTEGER" +
		                ")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        // score defaults to 0 so the provider's score = score + ? update starts from a
		        // number; a NULL score would stay NULL after the addition.
		        database.execSQL("CREATE TABLE player (" +
		                "event_oid varchar(255) NOT NULL," + 
		                "uuid varchar(255)," +
		                "anonymous_access_token varchar(255)," +
		                "rank integer," +
		                "score integer default 0," +
		                "player_visible boolean," +
		                "visible boolean," +
		                "game_opt_out boolean," +
		                "is_local boolean" +
		                ")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE player (" +
		                "event_oid varchar(255) NOT NULL," + 
		                "uuid varchar(255)," +
		                "anonymous_access_token varchar(255)," +
		                "rank integer," +
		                "score integer default 0," +
		                "player_visible boolean," +
		                "visible boolean," +
		                "game_opt_out boolean," +
		                "is_local boolean" +
		                ")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        // The provider's progress update only raises completed while it is below total.
		        database.execSQL("CREATE TABLE player_progress (" +
		        		"event_oid varchar(255) NOT NULL," +
		        		"player_uuid varchar(255) NOT NULL," + 
		        		"achievement_uid varchar(255) NOT NULL," + 
		        		"trigger_name varchar(255) NOT NULL," + 
		        		"total INTEGER," + 
		        		"completed INTEGER" +
		        		")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE player_progress (" +
		        		"event_oid varchar(255) NOT NULL," +
		        		"player_uuid varchar(255) NOT NULL," + 
		        		"achievement_uid varchar(255) NOT NULL," + 
		        		"trigger_name varchar(255) NOT NULL," + 
		        		"total INTEGER," + 
		        		"completed INTEGER" +
		        		")");
    		}
	        
    		if (!(database instanceof SQLiteDatabase)) {
		        database.execSQL("CREATE TABLE player_actions (" +
		        		"event_oid varchar(255) NOT NULL," +
		        		"player_uuid varchar(255) NOT NULL," +
		        		"uuid varchar(255) NOT NULL," +
		        		"trigger_name varchar(255) NOT NULL," +
		        		"triggered_at varchar(255) NOT NULL" +
		        		")");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE player_actions (" +
		        		"event_oid varchar(255) NOT NULL," +
		        		"player_uuid varchar(255) NOT NULL," +
		        		"uuid varchar(255) NOT NULL," +
		        		"trigger_name varchar(255) NOT NULL," +
		        		"triggered_at varchar(255) NOT NULL" +
		        		")");
    		}
	        
    		// Created after every data table; onOpen takes this table's presence to mean the game
    		// tables already exist.
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
    		}
	        
	        // Writes the marker row with value 1.0, which is separate from the helper's version
	        // number.
	        gameVersion.insertVersion(database);
    	}
    }
    
    @Override
    public void onOpen(SQLiteDatabase database) {
    	super.onOpen(database);
    	// Creates the game tables if the feature was enabled after the database was first created.
    	if (!database.isReadOnly() && ApplicationSettings.isFeatureEnabled("game") && !gameVersion.hasTable(database)) {
    		database.beginTransaction();
    		try {
    			onCreate(database);
    			database.setTransactionSuccessful();
    		} finally {
    			database.endTransaction();
    		}
    	}
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	// With the feature off, nothing is dropped or created, yet SQLiteOpenHelper still stores
    	// the new version. The old tables, game_version included, then stay as they were, and
    	// onOpen will not rebuild them.
    	if (ApplicationSettings.isFeatureEnabled("game")) {
    		// Every game table is dropped before onCreate runs again, so an upgrade discards all
    		// stored game data, including scores and progress.
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("DROP TABLE IF EXISTS achievements");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS achievements");
    		}
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("DROP TABLE IF EXISTS categories");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS categories");
    		}
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("DROP TABLE IF EXISTS game_info");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS game_info");
    		}
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("DROP TABLE IF EXISTS rule_actions");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS rule_actions");
    		}
    		if (!(database instanceof SQLiteDatabase)) {
    			database.execSQL("DROP TABLE IF EXISTS player");
    		}else {
    			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS player");
    		}
			// Only files upgraded from version 1 have user_progress dropped; onCreate never
			// creates that table.
			if (oldVersion == 1) {
				if (!(database instanceof SQLiteDatabase)) {
					database.execSQL("DROP TABLE IF EXISTS user_progress");
				}else {
					SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS user_progress");
				}
			}
			if (!(database instanceof SQLiteDatabase)) {
				database.execSQL("DROP TABLE IF EXISTS player_progress");
			}else {
				SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS player_progress");
			}
			if (!(database instanceof SQLiteDatabase)) {
				database.execSQL("DROP TABLE IF EXISTS player_actions");
			}else {
				SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS player_actions");
			}
			if (!(database instanceof SQLiteDatabase)) {
				database.execSQL("DROP TABLE IF EXISTS game_version");
			}else {
				SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS game_version");
			}
    		
    		// onCreate checks the feature flag again, which is true here, and rebuilds the tables
    		// and the marker row.
    		onCreate(database);
    	}
    }
    
    /**
     * Manages the game_version marker table; onOpen checks whether the table exists, not the value
     * stored in it.
     */
    class GameVersion {
		
	    void insertVersion(SQLiteDatabase database) {
	        try {
	            // The row is written only when the table exists, and a SQLiteException is caught
	            // so onCreate does not fail on the marker write.
	            if (hasTable(database)) {
	                ContentValues values = getVersion();
	                if (!(database instanceof SQLiteDatabase)) {
	                	database.insert("game_version", null, values);
	                }else {
	                	SQLiteInstrumentation.insert(database, "game_version", null, values);
	                }
	            }
	        } catch (SQLiteException e) {
	        }
	    }

	    ContentValues getVersion() {
	        ContentValues values = new ContentValues(1);
	        // A fixed 1.0 stored as REAL; nothing in this class reads it back.
	        values.put("game_db_version", 1.0F);
	        return values;
	    }

	    private boolean hasTable(SQLiteDatabase database) {
	        Cursor cursor = null;
	        try {
	        	String[] selectionArg = new String[]{"game_version"};
	        	if (!(database instanceof SQLiteDatabase)) {
	        	 cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", selectionArg);
	        	}else {
	        	 cursor = SQLiteInstrumentation.rawQuery(database, "SELECT name FROM sqlite_master WHERE type='table' AND name = ?", selectionArg);
	        	}
	            // A count above zero means sqlite_master lists a table named game_version. A query
	            // error counts as absent, which makes onOpen try to create the tables again. The
	            // cursor is closed on every path.
	            return cursor != null && cursor.getCount() > 0;
	        } catch (SQLiteException e) {
	            return false;
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	}
}
