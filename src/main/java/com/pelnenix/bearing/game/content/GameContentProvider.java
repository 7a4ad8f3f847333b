/*
 * Exposes the game SQLite tables through an Android content provider. Each incoming URI is matched
 * against a static table of paths and mapped to one table name, and the operation then runs on the
 * shared helper's writable connection. Two "game/update/..." paths make update do in-place
 * increments: one raises player_progress.completed by one, capped at total, and the other adds
 * points to player.score. Every write that changes at least one row notifies observers of the
 * caller's URI, and query attaches that same URI to its cursor so observers reload after writes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
	
	private static final String TAG = GameContentProvider.class.getSimpleName();
	
	/**
	 * Static, so every provider instance shares one helper; onCreate replaces it, and every data
	 * method assumes onCreate has already run.
	 */
	private static GameDatabaseHelper database;
	
	/**
	 * The 1xx codes are whole-table paths, the 2xx codes are the same paths with a numeric
	 * segment, and 304 and 305 are the update paths for player_progress and player. Codes only
	 * pick a table or an update mode; the id segment is never read, so callers narrow rows through
	 * selection.
	 */
	private static final int CATEGORY_COLLECTION_ROWS = 101;
	private static final int CATEGORY_SINGLE_ROW = 201;
	private static final int ACHIEVEMENT_COLLECTION_ROWS = 100;
	private static final int ACHIEVEMENT_SINGLE_ROW = 200;
	private static final int GAME_INFO_COLLECTION_ROWS = 102;
	private static final int GAME_INFO_SINGLE_ROW = 202;
	private static final int ACHIEVEMENT_ACTION_COLLECTION_ROWS = 103;
	private static final int ACHIEVEMENT_ACTION_SINGLE_ROW = 203;
	private static final int USER_PROGRESS_COLLECTION_ROWS = 104;
	private static final int USER_PROGRESS_SINGLE_ROW = 204;
	private static final int USER_SINGLE_ROW = 205;
	private static final int USER_COLLECTION_ROWS = 105;
	private static final int USER_PROGRESS_UPDATE_ROW = 304;
	private static final int USER_UPDATE = 305;
	private static final int USER_ACTION_COLLECTION_ROWS = 106;
	private static final int USER_ACTION_SINGLE_ROW = 206;
	
	/**
	 * getType returns these markers for the two update paths, and update compares against them to
	 * choose the increment SQL. They are not MIME types.
	 */
	private static final String USER_PROGRESS_UPDATE_TYPE = "playerProgressUpdateType";
	private static final String USER_UPDATE_TYPE = "playerUpdateType";

	private static final UriMatcher uriMatcher;
	
	private static String getBasePath(String resource) {
		return "game/" + resource + "/";
	}
	
	private static String getItemBasePath(String resource) {
		// Appending '#' gives a pattern such as "game/player/#", whose last segment UriMatcher
		// matches against any number.
		return getBasePath(resource) + "#";
	}
	
	private static String getUpdateBasePath(String resource) {
		return "game/update/" + resource + "/";
	}
		
	public static Uri getUri(String resource) {
		return Uri.parse("content://com.pelnenix.appRlu4oSX2JZ.game.provider/" + getBasePath(resource));
	}
	
	/**
	 * For example, getUpdateUri("player") ends in "/game/update/player/"; sending an update to it
	 * adds to the score instead of setting columns.
	 */
	public static Uri getUpdateUri(String resource) {
		return Uri.parse("content://com.pelnenix.appRlu4oSX2JZ.game.provider/" + getUpdateBasePath(resource));
	}
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
				
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("achievements"), ACHIEVEMENT_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("achievements"), ACHIEVEMENT_SINGLE_ROW);
		
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("categories"), CATEGORY_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("categories"), CATEGORY_SINGLE_ROW);
		
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("game_info"), GAME_INFO_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("game_info"), GAME_INFO_SINGLE_ROW);

		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("rule_actions"), ACHIEVEMENT_ACTION_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("rule_actions"), ACHIEVEMENT_ACTION_SINGLE_ROW);
	
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("player_progress"), USER_PROGRESS_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("player_progress"), USER_PROGRESS_SINGLE_ROW);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getUpdateBasePath("player_progress"), USER_PROGRESS_UPDATE_ROW);

		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("player"), USER_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("player"), USER_SINGLE_ROW);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getUpdateBasePath("player"), USER_UPDATE);
		
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getBasePath("player_actions"), USER_ACTION_COLLECTION_ROWS);
		uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.game.provider", getItemBasePath("player_actions"), USER_ACTION_SINGLE_ROW);
	}
	
	@Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName = getTableName(uri);
		Cursor c = null;
		// Reads also use the writable connection. Since db is a SQLiteDatabase, the instanceof
		// test is false, so SQLiteInstrumentation runs the call; the same pattern repeats below.
		SQLiteDatabase db = database.getWritableDatabase();
		if (!(db instanceof SQLiteDatabase)) {
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}else {
			c = SQLiteInstrumentation.query(db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		// The notification URI ties this cursor to the notifyChange calls the write methods make
		// on that URI.
		if (c != null) {
			ContentResolver cr = getContentResolver();
	        if (cr != null) {
	        	c.setNotificationUri(cr, uri);
	        }
		}
		return c;
	}
	
	@Override
	public String getType(Uri uri) {
		String type = null;
		// Only the two update paths yield a type; every other URI, matched or not, gives null.
		switch (uriMatcher.match(uri)) {
		case USER_PROGRESS_UPDATE_ROW:
			type = USER_PROGRESS_UPDATE_TYPE;
			break;
			
		case USER_UPDATE:
			type = USER_UPDATE_TYPE;
			
		default:
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		long id = 0;
		if (!(db instanceof SQLiteDatabase)) {
			id = db.insert(tableName, null, values);
		}else {
			id = SQLiteInstrumentation.insert(db, tableName, null, values);
		}
		// Uri.EMPTY signals failure, since SQLite insert returns -1 on error. Otherwise the id is
		// appended to the table's own URI; for example, id 7 in player gives ".../game/player/7".
		// This works because each table name equals its resource path segment.
		Uri insertedUri = Uri.EMPTY;
		if (id >= 0) {
			insertedUri = ContentUris.withAppendedId(getUri(tableName), id);
			notifyChange(uri);
		}
		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		int numDeleted = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		// A SQLiteException is logged and counts as zero rows deleted, so no notification is sent.
		// The IllegalArgumentException from getTableName is thrown before this try and still
		// reaches the caller.
		try {
			if (!(db instanceof SQLiteDatabase)) {
				numDeleted = db.delete(tableName, selection, selectionArgs);
			}else {
				numDeleted = SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);
			}
		}catch(SQLiteException e) {
			CCLogger.error(TAG, e.getMessage());
		}
		
		if (numDeleted > 0) {
			notifyChange(uri);
		}
		return numDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		int updated = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		String uriType = getType(uri);
		// Raises completed by one on rows that match selection and are still below total. For
		// example, with total 3, completed goes from 2 to 3. A repeat call matches no row, returns
		// 0 and sends no notification. The parentheses keep an OR inside selection from escaping
		// the completed < total test.
		if (USER_PROGRESS_UPDATE_TYPE.equals(uriType)) {
			String completedQueryStatement = "UPDATE " + tableName + 
					" SET completed = completed + 1" + 
					" WHERE (" + selection + ") AND completed < total";
			Object[] completedArgs = selectionArgs == null ? new Object[0] : selectionArgs;
			if (!(db instanceof SQLiteDatabase)) {
				db.execSQL(completedQueryStatement, completedArgs);
			}else {
				SQLiteInstrumentation.execSQL(db, completedQueryStatement, completedArgs);
			}
			// execSQL returns no count, so the changed rows are read back on the same connection
			// right away.
			updated = getUpdated(db);
		}else if (USER_UPDATE_TYPE.equals(uriType)) {
			// Without values there is no amount to add, so nothing runs and 0 is returned.
			if (values != null) {
				String pointsQueryStatement = "UPDATE " + tableName + 
						" SET score = score + ?" +
						" WHERE (" + selection + ")";
				// The SET placeholder comes before those in selection, so pointsToAdd goes first.
				// For example, 5 with selectionArgs {"u1"} gives {5, "u1"}.
				Object[] pointsArgs = new Object[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
				pointsArgs[0] = values.getAsInteger("pointsToAdd");
				if (selectionArgs != null) {
					System.arraycopy(selectionArgs, 0, pointsArgs, 1, selectionArgs.length);
				}
				if (!(db instanceof SQLiteDatabase)) {
					db.execSQL(pointsQueryStatement, pointsArgs);
				}else {
					SQLiteInstrumentation.execSQL(db, pointsQueryStatement, pointsArgs);
				}
				updated = getUpdated(db);
			}
		}else {
			if (!(db instanceof SQLiteDatabase)) {
				updated = db.update(tableName, values, selection, selectionArgs);
			}else {
				updated = SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);
			}
		}
		
		if (updated > 0) {
			notifyChange(uri);
		}
		return updated;
	}
	
	// number of rows changed by the last statement on this connection
	private int getUpdated(SQLiteDatabase db) {
		Cursor c = null;
		// changes() reports only the most recent INSERT, UPDATE or DELETE on this connection, so
		// this must follow that statement directly. It returns 0 if no row comes back, and the
		// cursor is closed on every path.
		try {
			if (!(db instanceof SQLiteDatabase)) {
				c = db.rawQuery("select changes()", null);
			}else {
				c = SQLiteInstrumentation.rawQuery(db, "select changes()", null);
			}
			if (c != null && c.moveToFirst()) {
				return (int)c.getLong(0);
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
    }
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValues) {
		String tableName = getTableName(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		int numInserted = 0;
		long newId = 0;
		// All rows go in one transaction. If insertOrThrow throws partway, finally ends the
		// transaction without marking it successful, so every row from this call is rolled back
		// and the exception reaches the caller.
		db.beginTransaction();
		try {
			for (ContentValues cv : contentValues){
				if (!(db instanceof SQLiteDatabase)) {
					newId = db.insertOrThrow(tableName, null, cv);
				}else {
					newId = SQLiteInstrumentation.insertOrThrow(db, tableName, null, cv);
				}
                if (newId < 0) {
                    break;
                } else {
                    numInserted++;
                }
            }
            if (numInserted >= 0) {
	            db.setTransactionSuccessful();
	            notifyChange(uri);
	        }
		}finally {
            db.endTransaction();
		}
		return numInserted;
	}
	
	/**
	 * Collection, single-row and update paths of one resource share a table. Each public data
	 * method calls this first, so an unmatched URI throws IllegalArgumentException before the
	 * database is opened.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		switch (uriMatcher.match(uri)) {
		case CATEGORY_COLLECTION_ROWS:
		case CATEGORY_SINGLE_ROW:
			tableName = "categories";
			break;
		case ACHIEVEMENT_COLLECTION_ROWS:
		case ACHIEVEMENT_SINGLE_ROW:
			tableName = "achievements";
			break;
		case GAME_INFO_COLLECTION_ROWS:
		case GAME_INFO_SINGLE_ROW:
			tableName = "game_info";
			break;
		case ACHIEVEMENT_ACTION_COLLECTION_ROWS:
		case ACHIEVEMENT_ACTION_SINGLE_ROW:
			tableName = "rule_actions";
			break;
		case USER_PROGRESS_COLLECTION_ROWS:
		case USER_PROGRESS_SINGLE_ROW:
		case USER_PROGRESS_UPDATE_ROW:
			tableName = "player_progress";
			break;
		case USER_COLLECTION_ROWS:
		case USER_SINGLE_ROW:
		case USER_UPDATE:
			tableName = "player";
			break;
		case USER_ACTION_COLLECTION_ROWS:
		case USER_ACTION_SINGLE_ROW:
			tableName = "player_actions";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}
	
	private ContentResolver getContentResolver() {
		return getContext() == null ? null : getContext().getContentResolver();
	}
	
	private void notifyChange(Uri uri) {
		ContentResolver cr = getContentResolver();
		if (cr != null) {
			try {
				// The data has already changed by this point, so a ConcurrentModificationException
				// while notifying is ignored and the caller still gets its result.
				cr.notifyChange(uri, null);
			}catch(ConcurrentModificationException e) {
			}
		}
	}	
}
