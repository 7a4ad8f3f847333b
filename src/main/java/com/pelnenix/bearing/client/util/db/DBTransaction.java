package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Abstract class that can be used to perform a transaction on a database through a {@link SQLiteDatabaseHolder}.
 * 
 *	<p>
 *	A "Transaction" in this scope simply means committing changes in such a way that
 *	either *all* changes are made, or *none* of the changes take place.
 *	If anything goes wrong during the transaction execution phase, all changes are "rolled back"
 *	and it's as if nothing happened.
 *	</p>
 * 
 */
public abstract class DBTransaction {
	private static final String TAG = DBTransaction.class.getSimpleName();
	
	/**
	 * Designated execution method.
	 * 
	 * Wraps the call to {@link DBTransaction#runWithDb runWithDb} in a transaction.
	 * 
	 * @param dbHolder a non-null {@link SQLiteDatabaseHolder} with which to perform the transaction.
	 * @return true if the *entire* run was successful, false if the run was unsuccessful.
	 * In the case of an unsuccessful run, all of the changes should be rolled back and the database should remain unaffected.
	 */
	public boolean run(SQLiteDatabaseHolder dbHolder) {
		// Stays false for a null holder, a runWithDb returning false, or any caught exception.
		boolean didSucceed = false;
		
		if (dbHolder != null) {
			dbHolder.beginTransaction();
			try {
				if (runWithDb(dbHolder)) {
					// Only marked successful when runWithDb returns true; otherwise endTransaction
					// rolls the changes back.
					dbHolder.setTransactionSuccessful();
					didSucceed = true;
				}
			} catch (SQLiteException e) {
				didSucceed = false;
				CCLogger.error(TAG, "run: ", "failed to execute transaction");
			} catch (IllegalStateException e) {
				// An IllegalStateException is logged only as a warning, and didSucceed remains
				// false.
				CCLogger.warn(TAG, "run: ", e.getMessage());
			} finally {
				// Checked first because ending a transaction on a closed database or with no open
				// transaction would throw.
				if (dbHolder.isOpen() && dbHolder.inTransaction()) {
					try {
						dbHolder.endTransaction();
					} catch (IllegalStateException isEx) {
						CCLogger.warn(TAG, "run", "DB Transaction could not be completed - database was closed prematurely.");
					}
				}
			}
		}
		
		return didSucceed;
	}
	
	/**
	 * Designated function for overriding, once a {@link SQLiteDatabaseHolder} surrogate has been aquired.
	 * 
	 * @param dbHolder the {@link SQLiteDatabaseHolder} with which to perform the transaction.
	 * @return true if the *entire* transaction was successful, false if anything within the transaction failed.
	 */
	public abstract boolean runWithDb(SQLiteDatabaseHolder dbHolder);
}
