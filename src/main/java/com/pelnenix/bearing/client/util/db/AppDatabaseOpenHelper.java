package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * Utility class to deal with opening the app-level database.
 * 
 * Usage: 
 *  AppDatabaseOpenHelper appDbHelper = new AppDatabaseOpenHelper(context);
 *  appDbHelper.setDatabasePassword(password);
 *  
 *  Note that the database can wind up locked by SQLite if multiple instances are used at the same time.
 */
@Deprecated
public class AppDatabaseOpenHelper extends DatabaseHelper {
	
	public AppDatabaseOpenHelper(Context context) {
		// The file name passed here must match getDBName(); both name the same app-level database
		// file.
		super(context, "tumbleweed.sqlite3");
	}
	
	@Override
	public DBContextType getDBContextType() {
		return DBContextType.APP;
	}
	
	@Override
	public String getDBName() {
    	return "tumbleweed.sqlite3";
    }
	
	@Override
	protected String getDatabasePassword() {
		// The password is read from and written to app-level storage, so every instance of this
		// helper shares one password.
		return getAppLevelDatabasePassword();
	}
	
	@Override
	protected void setDatabasePassword(String password) {
		setAppLevelDatabasePassword(password);
	}
}
