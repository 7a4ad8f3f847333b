package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table to keep track of User Groups the current user is a part of.
 * 
 * Note: This class does not extend our other model objects. All access to values is done with the raw ContentValues
 * object, and editing is done through the static methods on the class. See the updateUserGroupOids(List<String>)
 * method for details of logic used to update entries.
 */
@DatabaseTable( tableName="user_groups")
public class UserGroup {

	// ********************** Column KEYS ******************* (For SQLite)
	private  static final String COL_OID = "oid";
	/**
	 * All state lives in this map; the class has no base model and reads and writes rows by column
	 * key.
	 */
	private ContentValues contentValues = new ContentValues();
	
	public UserGroup() {
	}

	public UserGroup(String oid) {
		this();
		setOid(oid);
	}

	public void save(){
		StorageManager sm = StorageManager.getInstance();
		DatabaseQueryHelper dh = sm.getDatabaseQueryHelper();
		// insertOrThrow throws on failure instead of returning -1, and the pk is stored only for a
		// non-negative id.
		long localPk = dh.insertOrThrow(DBContext.DBContextType.EVENT, "user_groups", COL_OID, contentValues);
		if(localPk >= 0) setId(localPk) ;
	}
	
	public void setId(long pk) {
		contentValues.put( "pk", pk);
	}
	
	public void setOid(String oid) {
		contentValues.put(COL_OID, oid);
	}
	
	/**
	 * Update  user's group oids in our database.
	 * @param newGroupOids
	 * @return boolean
	 * 		True if group oids in database were changed and false if not
	 */
	public static boolean updateUserGroupOids( List<String> newGroupOids)
	{
		boolean toReturn = true;//Assume change will be made
			
		List<String>  dbGroupOids = getUserGroupOids();
			
		// Order matters: a reordered list with the same oids is not equal, so it goes through the
		// add/delete branch.
		if (dbGroupOids.equals(newGroupOids) || 
			(dbGroupOids.isEmpty() && newGroupOids == null) ) {
			/*
			 * getUserGroupOids returns an empty list instead of null, so an empty list and null count as unchanged.
			 */
			toReturn = false;
		}else if (newGroupOids == null){
			// A null list wipes the table and sends change notifications; the branch below sends
			// none.
			deleteAllUserGroupOids();
		}else {
			// Only oids not yet stored are inserted, so existing rows and their pks are kept.
			for (String newGroupOid: newGroupOids) {
				if(!dbGroupOids.contains(newGroupOid)) {
					new UserGroup(newGroupOid).save();
				}
			}
			
			List<String> oidsToDelete = new ArrayList<String>();
			
			for (String dbGroupOid: dbGroupOids) {
				if(!newGroupOids.contains(dbGroupOid)) {
					oidsToDelete.add(dbGroupOid);
				}
			}
			
			DatabaseQueryHelper dqHelper = StorageManager.getInstance().getDatabaseQueryHelper();
			
			// An empty delete list is still passed; what happens with it depends on the helper.
			dqHelper.delete(DBContext.DBContextType.EVENT, "user_groups", COL_OID, oidsToDelete);
		}
		return toReturn;
	}

	private static List<String> getUserGroupOids()
	{
		DatabaseQueryHelper dh = StorageManager.getInstance().getDatabaseQueryHelper();
		Cursor cursor = null;
		
		try
		{
			cursor = dh.query(DBContext.DBContextType.EVENT, "user_groups",
					new String[] { COL_OID },
					null,
					null, null, null, null);
			List<String> oids = new ArrayList<String>();
			if (cursor != null && cursor.moveToFirst()) 
			{
				do {
					oids.add(cursor.getString(cursor.getColumnIndex(COL_OID)));
				} while (cursor.moveToNext());
				
			}else {
				// An immutable empty list is returned, so callers must not add to it.
				oids = Collections.emptyList();
			}
			return oids;
		} finally
		{
			if ( cursor != null)
				cursor.close();
		}

	}

	/**
	 * Method to delete all data from the UserGroup crosswalk table and notify DB observers
	 * 
	 * @return Number of records deleted
	 */
	public static int deleteAllUserGroupOids() {
		// With no selected event nothing is deleted and 0 is returned, even if rows exist.
		Event event = Event.getSelectedEvent();
		
		// Sanity Check to ensure we have a current event
		if (null != event) {
			ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
			// Observers are told before the delete happens, so a fast re-query could still see the
			// old rows.
			resolver.notifyChange(EventContentProvider.buildListUri(event, "multi-level-lists").build(), null );
			resolver.notifyChange(EventContentProvider.buildListUri(event, "event-compass" ).build(), null );
			
			StorageManager storageManager = StorageManager.getInstance();			
			DatabaseQueryHelper queryHelper = storageManager.getDatabaseQueryHelper();			
			return queryHelper.deleteAll(DBContext.DBContextType.EVENT, "user_groups");
		} else {
			return 0;
		}
	}

	
	/**
	 * Get a count of Group Oids stored in the table
	 * 
	 * @return The number of records stored
	 */
	public static int getGroupOidsCountFromDb() {
		StorageManager storageManager = StorageManager.getInstance();
		DatabaseQueryHelper qh = storageManager.getDatabaseQueryHelper();
		Cursor cursor = null;
		int userGroupCount = 0;
		
		try {
			// Counts distinct full rows, which includes pk, so in practice this is the row count.
			cursor = qh.query(DBContext.DBContextType.EVENT, true /* distinct */, "user_groups", 
					null, null, null, null, null, null, null);
			
			if (null != cursor) {
				userGroupCount = cursor.getCount();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return userGroupCount;
	}
}
