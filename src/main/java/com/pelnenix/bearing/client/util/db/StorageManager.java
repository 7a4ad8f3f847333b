package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The class for managing storage.
 * 
 * This centralizes all management of database files and asset files. Simply get a helper for the
 * type of database you need with one of the 'get' methods on this class. Then get a database with
 * the helper.
 */
public class StorageManager {
	public static final String TAG = StorageManager.class.getSimpleName();

	protected static String activeEventOid;

	private static volatile StorageManager instance;
	/**
	 * Event and app databases use separate locks, so work on one never blocks the other.
	 */
	private static final Object EVENT_DB_MUTEX = new Object();;
	private static final Object APP_DB_MUTEX = new Object();;

	private final Map<String, DatabaseHelper> eventDatabases;
	private DatabaseHelper appDatabaseHelper;

	private DatabaseQueryHelper queryHelper;

	private StorageManager() {
		eventDatabases = new HashMap<String, DatabaseHelper>();
	}

	/**
	 * Get an instance of the {@link StorageManager} to be used for all storage files within the
	 * application
	 * 
	 * @return Returns the only instance of this manager within the runtime of the application.
	 */
	public static synchronized StorageManager getInstance() {

		if (instance == null) {
			instance = new StorageManager();
		}

		return instance;
	}

	/**
	 * Returns a specific MUTEX object that multiple other classes can hold onto in order to ensure
	 * they get "first dibs" on writing/reading from the database.
	 * 
	 * @param type
	 *            The type of database you want to access the mutex for
	 * @return Returns the object to synchronize your database execution on
	 */
	public static Object getMutexObject(DBContextType type) {
		Object toReturn;

		if (type == DBContextType.APP) {
			toReturn = APP_DB_MUTEX;
		} else {
			toReturn = EVENT_DB_MUTEX;
		}

		return toReturn;
	}

	/**
	 * Returns the name to use for the active event's database file. If you need the database of a
	 * specific event, use {@link StorageManager#getEventDBName(String)}
	 * 
	 * @return the file name without a path of the event database for a selected event
	 */
	public static String getEventDBName() {
		return getEventDBName(null);
	}

	/**
	 * Returns the name to use for an event's database file. When no event oid is given, the active
	 * event is used.
	 * 
	 * @param eventOid
	 *            The oid of the event, or null for the active event
	 * @return the file name without a path of the event database for the specific event
	 */
	public static String getEventDBName(String eventOid) {
		if (eventOid == null) {
			eventOid = StorageManager.activeEventOid;
		}

		// With no oid given and no active event, null is returned and no file name is formed.
		return eventOid == null ? null : eventOid + ".sqlite3";
	}

	/**
	 * Returns the name to use for the packaged event database file, which is all of the data used to
	 * populate the database file during initial startup of the event to set up basic event data
	 * 
	 * @param eventOid
	 *            The event to get the source database file for
	 * @return the file name without a path of the event database for the specific event
	 */
	public static String getEventDBSourceName(String eventOid) {
		// For example, oid "abc" gives "database-abc.db", while getEventDBName("abc") gives
		// "abc.sqlite3".
		return eventOid == null ? null : "database-" + eventOid + ".db";
	}

	/**
	 * Sets the current database that is to be used to store data.
	 * 
	 * @param oid
	 *            The event that will be used as the context for loaded content
	 */
	public static void setEventDatabaseOid(String oid) {
		activeEventOid = oid;
	}

	/**
	 * Returns the oid of the event whose database is currently active
	 * 
	 * @return The active event oid
	 */
	public static String getEventDatabaseOid() {
		return activeEventOid;
	}

	/**
	 * Returns the shared {@link DatabaseQueryHelper}, creating it on first use
	 * 
	 * @return The {@link DatabaseQueryHelper} used to make queries to the database files
	 */
	public DatabaseQueryHelper getDatabaseQueryHelper() {
		// The null check is not synchronized, so two threads calling at once can each create a
		// helper.
		if (queryHelper == null) {
			queryHelper = new DatabaseQueryHelper();
		}

		return queryHelper;
	}
	
	/**
	 * Returns a writable database for the specified {@link DBContext}
	 * 
	 * @param dbContext
	 *            The {@link DBContext} to ask for a writable database
	 * @return A writable database object
	 */
	protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext dbContext) {
		uiThreadCheck();
		// The event lock is taken here even when dbContext names the app database.
		synchronized (getMutexObject(DBContextType.EVENT)) {
			DatabaseHelper helper = getDatabaseOpenHelper(dbContext);
			return helper != null ? helper.getWritableDatabase() : null;
		}
	}

	/**
	 * Returns a writable database for the specified {@link DBContextType}
	 * 
	 * @param type
	 *            The {@link DBContextType} to ask for a writable database
	 * @return a writable database object
	 */
	protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContextType type) {
		SQLiteDatabaseHolder holder;
		// Only the event branch can return null, when there is no active event; the app helper is
		// always created on demand.
		if (DBContextType.EVENT.equals(type)) {
			DatabaseHelper helper = getDatabaseOpenHelper(type);
			holder = helper != null ? helper.getWritableDatabase() : null;
		} else {
			holder = getAppDatabaseOpenHelper().getWritableDatabase();
		}

		return holder;
	}

	/**
	 * Returns a writable database for the loaded event
	 * 
	 * @return An event specific database that can be used to make updates for the currently loaded
	 *         event
	 */
	public SQLiteDatabaseHolder getWritableDatabase() {
		uiThreadCheck();
		return getWritableDatabaseForDBContext(DBContextType.EVENT);
	}

	protected DatabaseHelper getAppDatabaseOpenHelper() {
		synchronized (APP_DB_MUTEX) {
			if (appDatabaseHelper == null) {
				appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
			}

			return appDatabaseHelper;
		}
	}

	/**
	 * Get an event database helper to access the event database
	 * 
	 * @param dbContext
	 *            The {@link DBContext} of the specific event to access
	 * @return The {@link DatabaseHelper} for the event database that will get loaded
	 */
	public DatabaseHelper getEventDatabaseOpenHelper(DBContext dbContext) {
		DatabaseHelper helper = null;
		String eventId = null;

		if (dbContext.getEventOid() != null) {
			eventId = dbContext.getEventOid();
		}

		if (eventId != null) {
			synchronized (EVENT_DB_MUTEX) {
				// Helpers are cached per event oid, so each event database is opened by at most
				// one helper.
				if (eventDatabases.get(eventId) == null) {
					EventDatabaseOpenHelper eventDatabaseHelper = new EventDatabaseOpenHelper(
							ApplicationDelegate.getContext(), eventId);

					// A helper with no database name is never cached, so a later call retries.
					if (eventDatabaseHelper.getDBName() == null) {
						CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ",
						        "attempted to open event database without event");
						return helper;
					} else {
						eventDatabases.put(eventId, eventDatabaseHelper);
					}
				}
				helper = eventDatabases.get(eventId);
			}
		}

		return helper;
	}

	protected DatabaseHelper getDatabaseOpenHelper(DBContextType type) {
		DatabaseHelper result;

		if (DBContextType.APP == type) {
			result = getAppDatabaseOpenHelper();
		} else {
			DBContext dbContext = getCurrentDbContext();
			// With no active event, null is returned and no helper is created.
			result = (dbContext == null) ? null : getDatabaseOpenHelper(dbContext);
		}

		return result;
	}

	protected DatabaseHelper getDatabaseOpenHelper(DBContext context) {
		DatabaseHelper toReturn;

		// An AppDb context always resolves to the shared app helper, whatever its oid.
		if (context instanceof DBContext.AppDb) {
			toReturn = getAppDatabaseOpenHelper();
		} else {
			toReturn = getEventDatabaseOpenHelper(context);
		}

		return toReturn;
	}

	/**
	 * Closes and removes reference to the database with the id passed in.
	 * 
	 * @param eventOid
	 *            The oid of the event database to close
	 */
	public void closeEventDatabase(String eventOid) {
		if (eventOid == null) {
			CCLogger.warn(TAG, "event oid is null");
		} else {
			DBContext context = new DBContext.EventDb(eventOid);
			closeEventDatabase(context);
		}
	}

	public void closeEventDatabase(DBContext context) {
		// The map is checked and the entry removed outside the lock, while close runs inside it.
		if (eventDatabases.get(context.getEventOid()) != null) {
			synchronized (getMutexObject(DBContextType.EVENT)) {
				// Close the database
				eventDatabases.get(context.getEventOid()).close();
			}
			// Remove from the map
			eventDatabases.remove(context.getEventOid());
		}
	}

	/**
	 * Closes the app database.
	 */
	public void closeAppDatabase() {
		if (appDatabaseHelper != null) {
			synchronized (getMutexObject(DBContextType.APP)) {
				appDatabaseHelper.close();
			}
			// The helper is set to null after the lock is released.
			appDatabaseHelper = null;
		}
	}

	/**
	 * Closes and removes the reference to the event database specified in the parameter, then does
	 * the same for the app database.
	 * 
	 * @param context
	 *            The {@link DBContext} of the event database to reload
	 */
	public void forceReloadDatabase(DBContext context) {
		String eventId = context.getEventOid();

		// A context without an oid skips the event step, but the app database is still reloaded.
		if (eventId != null) {
			synchronized (EVENT_DB_MUTEX) {
				if (eventDatabases.get(eventId) != null) {
					eventDatabases.get(eventId).close();
					eventDatabases.remove(eventId);
				}
			}
		}

		forceReloadAppDatabase();
	}

	/**
	 * Close and remove the app database helper
	 */
	public void forceReloadAppDatabase() {
		synchronized (APP_DB_MUTEX) {
			if (appDatabaseHelper != null) {
				appDatabaseHelper.close();
				appDatabaseHelper = null;
			}
		}
	}

	/**
	 * Ensures the files directory exists, and adds a .nomedia file to it so that media scanners
	 * skip it.
	 */
	public static void initAssetFileSystem() {
		String assetPath = FileManager.getAssetAbsolutePath();
		try {
			File assetPathFile = new File(assetPath);
			if (!assetPathFile.exists()) {
				if (!assetPathFile.mkdirs()) {
					CCLogger.error("StorageManager failed to make asset file path directory");
				}
			}

			// The ".nomedia" name is appended without a separator, so the asset path must already
			// end in one.
			File noMediaFile = new File(assetPath + ".nomedia");
			// createNewFile returns false when the file exists, so repeated calls leave the file
			// in place.
			noMediaFile.createNewFile();
		} catch (Exception e) {
			CCLogger.error(TAG, "initAssetFileSystem", String.format(
			        "Error - failed to create .nomedia file. assetPath = %s Error message = %s", assetPath,
			        e.getLocalizedMessage()), e);
		}
	}

	private DBContext getCurrentDbContext() {
		return activeEventOid == null ? null : new DBContext.EventDb(activeEventOid);
	}

	private static void uiThreadCheck() {
		// This only logs, with a stack trace, and then lets the access continue.
		if (ThreadUtil.isOnMainThread()) {
			CCLogger.error(
			        TAG,
			        "query: ",
			        "database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception.",
			        new Throwable("Database access from UI thread"));

		}
	}
}
