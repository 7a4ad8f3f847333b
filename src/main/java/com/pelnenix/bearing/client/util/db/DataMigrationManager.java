package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.IUserSettingable;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages migrating data between different Bearing versions.
 *
 */
public class DataMigrationManager {
	
	private static final String TAG = DataMigrationManager.class.getSimpleName();	
	
	/**
	 * Singleton instance that we will return
	 */
	private volatile static DataMigrationManager _instance;
    
    /**
     * Filename where we will back up user data.
     */
    public static String USER_DATA_FILENAME = "userDataRestore.tmp";
    
    /**
     * Default list of tables we use for migrating user data in event databases
     */
    protected static final String[] DATA_TABLES_EVENT_DEFAULT_LIST = {"event_settings", "themes", "bookmarks", "compass_items", "ratings", "contacts", "reminders", "schedule_items", "schedule_item_invitees", "notifications", "deleted_items"};
    
    /**
     * Default list of tables we use for migrating user data in the app databases
     */
    protected static final String[] DATA_TABLES_APP_DEFAULT_LIST = {"app_settings", "events", "users"};
	
    /**
     * Full path to the file where we will back up user data.
     */
    protected String userDataFile;
    
    /**
     * Private constructor since this is a singleton.
     */
    private DataMigrationManager() {}
    
    /**
     * Get the singleton for this manager.
     * 
     * @return an instance of {@code DataMigrationManager} which manages migrating data between different versions.
     */
    public static DataMigrationManager getInstance() {
    	// Unsynchronized check: two threads arriving together can each create an instance despite
    	// the volatile field.
    	if (_instance == null) {
    		_instance = new DataMigrationManager();
    	}
    	
    	return _instance;
    }
    
    /**
     * Where to save the user data file.
     */
    public String userDataFile() {
    	// The path is built once and cached, so later changes to the temp folder do not move the
    	// file.
    	if (userDataFile == null) {
	    	String tempFolder = FileManager.getTempAbsolutePath();
			userDataFile = tempFolder + USER_DATA_FILENAME;
    	}
    	
    	return userDataFile;
    }
    
    /**
     * What user data tables should we save for a given database type
     * 
     * @param dbContextType {@code DBContextType} for which database we're working with (event dbs have different data than app dbs)
     * @return an array of table names for the given {@code DBContextType}
     */
    public String[] userDataTablesForType(DBContextType dbContextType) {
    	// Any type other than APP, including null, gets the event table list.
    	return (DBContextType.APP == dbContextType) ? DATA_TABLES_APP_DEFAULT_LIST : DATA_TABLES_EVENT_DEFAULT_LIST;
    }
    
    /**
     * Do we need to save user data?
     * 
     * Currently we need to save user data if we haven't set the app-level version to 1124 or higher.
     * 
     * @return {@code true} if we need to save user data, {@code false} otherwise.
     */
    public boolean databaseRecopyNeeded() {
    	int databaseVersion = PreferencesHelper.getAppDbVersion();
    	
    	// Versions 0 through 1123 need a recopy; 1124 and above do not.
    	return 1124 > databaseVersion;
    }
    
    /**
     * Attempt to back up user data.
     * 
     * @param dbContextType {@code DBContextType} for which database we're working with (event dbs have different data than app dbs)
     * @return {@code true} if we successfully saved user data to disk, {@code false} otherwise
     */
    @SuppressWarnings("rawtypes")
	public boolean saveUserData(DBContextType dbContextType) {
    	
    	String[] userDataTables = this.userDataTablesForType(dbContextType);
    	ArrayList<String> userDataToSave = new ArrayList<String>();
    	
    	for (String oneTableName : userDataTables) {
    		// Skip the table if it doesn't exist.
    		if (!tableExists(oneTableName, dbContextType)) {
    			continue;
    		}
    		
    		Class<? extends SyncObject> classToSave = null;
    		
    		if (DBContextType.EVENT == dbContextType) {
	    		// Event tables map to classes through the metadata; app tables are mapped by name
	    		// here, and any table with no class is skipped.
	    		classToSave = EntityMetadata.modelClassForTableName(oneTableName);
    		} else {
    			if (oneTableName.equals("app_settings")) {
    				classToSave = Constants.CLASS_APP_SETTINGS;
    			} else if (oneTableName.equals("events")) {
    				classToSave = Constants.CLASS_EVENTS;
    			} else if (oneTableName.equals("users")) {
    				classToSave = Constants.CLASS_USER_PROFILES;
    			} 
    		}
			
    		if (classToSave == null) {
				continue;
			}
    		
			List<? extends SyncObject> classResults = SyncObject.allObjectsOfClass(classToSave);
			
			if (classResults != null) {
				synchronized (this) {
					for (SyncObject oneItemToSave : classResults) {
						// Settings explicitly marked as non-user settings are not saved
						if (oneItemToSave instanceof AppSetting || oneItemToSave instanceof EventSetting) {
							Boolean isUserSetting = ((IUserSettingable)oneItemToSave).getIsUserSetting();
							// A null flag counts as a user setting and is saved; only an explicit
							// false is skipped.
							if (isUserSetting != null && !isUserSetting) {
								continue;
							}
						}
						
						String jsonValue = null;
						try {
							if (oneItemToSave instanceof Event) {
								// Can't trust if the event is downloaded or not - check for its database
								Event eventToSave = (Event)oneItemToSave;
								// The downloaded flag is recomputed from whether the event's
								// database file exists before serializing.
								eventToSave.setIsDownloaded(DatabaseHelper.databaseFileExists(oneItemToSave.getOid()));
								
								JSONObject jsonObj = new JSONObject();
								// Events are wrapped under their class's JSON element name so the
								// deserializer can tell which class to build.
								jsonObj.put(ObjectJSONSerializer.getJSONElementNameForClass(oneItemToSave.getClass()), eventToSave.toJSON());
								jsonValue = jsonObj.toString();
							} else {
								jsonValue = ObjectJSONSerializer.serializeJSONObject(oneItemToSave, true);
							}
							
							userDataToSave.add(jsonValue);
						} catch (JSONException e) {
							CCLogger.warn(TAG, "saveUserData", "Error serializing jsonValue: " + jsonValue);
						}
					}
				}
			}
    	}
		
		// Any old backup is deleted first, so an empty result or a failed write leaves no stale
		// file behind.
		if (FilesystemUtil.fileExists(userDataFile())) {
			File databaseFile = new File(this.userDataFile());
			if (!databaseFile.delete()) {
				CCLogger.error(TAG, "saveUserData", "failed to delete user data file");
			}
		}

        // Returns false when nothing was collected, and no file is written in that case.
        return userDataToSave != null && !userDataToSave.isEmpty() && this.writeUserDataToFile(userDataToSave);
    }
    
    /**
     * A helper method to help us validate that a table exists in a Bearing database before building a restore query.
     * 
     * @param tableName name of the table to check for.
     * @param dbContextType {@code DBContextType} for which database we're working with (event dbs have different data than app dbs)
     * @return {@code true} if no errors and the table was found in the database requested, {@code false} otherwise.
     */
    private boolean tableExists(String tableName, DBContextType dbContextType) {
    	
    	String tableExistsSql = "SELECT name FROM sqlite_master WHERE type='table' AND name='%s'";
    	// The table name is inserted directly into the SQL text, so names containing a quote would
    	// break the query.
    	String query = String.format(tableExistsSql, tableName);
    	List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query, dbContextType);
    	
    	return (results != null && results.size() > 0);
    }
    
    /**
     * Actually perform the data migration - not using an {@code ILongRunningProcessDelegate}.
     */
    public void restoreUserData() {
    	restoreUserData(null);
    }
    
    /**
     * Actually perform the data migration - using an {@code ILongRunningProcessDelegate}.
     * 
     * Progress for the entire restore is reported as the final 50% of the process.
     */
    public boolean restoreUserData(ILongRunningProcessDelegate processDelegate) {
    	
    	// If we don't have a file to restore, there's nothing to do.
    	String pathToCompressedData = userDataFile();
    	boolean restoreNeeded = new File(pathToCompressedData).exists();
    	
    	if (!restoreNeeded) {
    		// The return is false when there was no backup file or it could not be read; this
    		// overload's caller ignores it.
    		return false;
    	}
    	
    	ArrayList<String> userDataToRestore = readUserDataFromFile();
    	if (userDataToRestore == null) {
    		return false;
    	}
    	
    	// Share of the final 50% per item, e.g. 200 items give 0.25 per item. An empty list gives
    	// Infinity, but the loop then never runs.
    	float stepsTotal = 50f / userDataToRestore.size();
    	for (int i = 0; i < userDataToRestore.size(); i++) {
    		String userDataJSON = userDataToRestore.get(i);
    		try {
	    		SyncObject userDataObject = (SyncObject) ObjectJSONSerializer.deserializeJSONObject(new JSONObject(userDataJSON));
	    		synchronized (this) {
		    		// Can't trust if the event is downloaded or not - check for its database
					if (userDataObject instanceof Event) {
						Event eventToSave = (Event)userDataObject;
						eventToSave.setIsDownloaded(DatabaseHelper.databaseFileExists(userDataObject.getOid()));
					}

					// Restore the user data to the database
					userDataObject.save();
				}
    		} catch (JSONException e) {
    			CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + userDataJSON);
    		} catch (IllegalAccessException illaegalEx) {
    			CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + userDataJSON);
    		} catch (InstantiationException iEx) {
    			CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + userDataJSON);
    		} catch (Exception ex) {
    			// A failed item is logged and skipped; the rest are still restored and the file is
    			// still deleted.
    			CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't save object from " + userDataJSON);
    		}
			
			if (processDelegate != null) {
				// Uses i rather than i + 1, so the last report is just under 100, e.g. 4 items
				// report 50, 62, 75 and 87.
				int stepPercent = (int)(i * stepsTotal);
				int percentComplete = 50 + stepPercent;
				processDelegate.processDidUpdateToPercentComplete(percentComplete);
			}
    	}
    	
		File databaseFile = new File(userDataFile());
		// The backup is deleted even if some items failed, so those items cannot be retried.
		if (!databaseFile.delete()) {
			CCLogger.error(TAG, "restoreUserData", "failed to delete file " + databaseFile.toString());
		}
		
		return true;
    }
    
    /**
     * Write the user data file to disk.
     * 
     * @param userData an {@code ArrayList} of {@code String}s which represent serialized data.
     * @return {@code true} if we successfully wrote to disk, {@code false} otherwise.
     */
    protected boolean writeUserDataToFile(ArrayList<String> userData) {
    	boolean didSerialize = false;
    	
    	// Open up the stream
    	FileOutputStream outStream = null;
		ObjectOutputStream objectOut = null;
    	try {
	    	String fullFileName = userDataFile();
	    	File theFile = new File(fullFileName);
	    	File parentDir = theFile.getParentFile();
	    	// A failed mkdirs is only logged; the FileOutputStream that follows then throws and is
	    	// caught below.
	    	if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
	    		CCLogger.error(TAG, "writeUserDataToFile", "DataMigrationManager failed to create temp file");
	    	}
			outStream = new FileOutputStream(theFile);
			objectOut = new ObjectOutputStream(outStream);
			
			// Save out list of user data
			objectOut.writeObject(userData);
			
			// Close streams
			if (objectOut != null) {
				// Closing here flushes the stream so a write error is caught before didSerialize
				// is set; the second close in finally is harmless.
				objectOut.close();
			}
    		
			didSerialize = true;
    	} catch (IOException e) {
    		CCLogger.error(TAG, "writeUserDataToFile", String.format("Error writing user data to file. userData size = %s. Error message = %s", 
    				userData != null ? userData.size() : "NULL", e.getLocalizedMessage()), e);
    	} finally {
    		if (objectOut != null) {
    			try {
    				objectOut.close();
    			} catch (Exception e) {}
    		}

    		if (outStream != null) {
    			try {
    				outStream.close();
    			} catch (Exception e) {}
    		}
    	}
    	
    	return didSerialize;
    }
    
    /**
     * Read the user data file from disk. It's an {@code ArrayList} of {@code String}s which represent serialized data.
     * 
     * @return an {@code ArrayList} of {@code String}s which represent serialized data
     */
    @SuppressWarnings("unchecked")
	protected ArrayList<String> readUserDataFromFile() {
    	
    	// Open up the stream
    	FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
    	ArrayList<String> userData = null;
    	
    	try {
    		fileIn = new FileInputStream(userDataFile());
			objectIn = new ObjectInputStream(fileIn);
			
			// The whole file is one serialized ArrayList, the same form writeUserDataToFile
			// produces.
			userData = (ArrayList<String>)readObject(objectIn);
    	} catch (IOException | ClassNotFoundException ex) {
    		CCLogger.error(TAG, "readUserDataFromFile", String.format("Error reading file. Error message = %s", ex.getLocalizedMessage()), ex);
    	} finally {
    		if (objectIn != null) {
    			try {
    				objectIn.close();
    			} catch (Exception e) {}
    		}
	    		
    		if (fileIn != null) {
    			try {
    				fileIn.close();
    			} catch (Exception e) {}
    		}
    	}
    	
    	return userData;
    }
    
	// By separating/encapsulating the calls to readObject() to this method we can prevent other code from needing to suppress 
	//  some of the compiler warnings which arise from using ObjectInputStream's readObject().
	@SuppressWarnings("unchecked")
	protected static <T> T readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		return (T)in.readObject();
	}
}
