/*
 * Loads SQLCipher's native libraries via SQLiteDatabase.loadLibs, skipping the call once a static
 * flag records success.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class CipherHelper {

	private static boolean __hasLoadedLibs = false;

	public void loadLibs(final Context context) {
		synchronized (this) {
			if (!__hasLoadedLibs) {
				SQLiteDatabase.loadLibs(context);
				// Set only after loadLibs returns, so a load that throws is retried next call.
				__hasLoadedLibs = true;
			}
		}
	}
}
