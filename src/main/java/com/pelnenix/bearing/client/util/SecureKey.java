/*
 * Supplies AES ciphers whose key bytes are kept per key name in a database table that each
 * subclass names. getCipher asks generateKey for the bytes. generateKey creates the table if
 * needed and looks up the name. On a miss it makes fresh random bytes with getEncodedKey and
 * inserts them, so later calls with the same name get the same key back. The storage manager is
 * fetched lazily on first use and kept in a field that subclasses share.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecureKey {

	private static final String TAG = SecureKey.class.getSimpleName();

	protected StorageManager storageManager;

	/**
	 * Returns the stored bytes for the name, or null when the cursor cannot be obtained; in that
	 * case nothing is inserted.
	 */
	protected byte[] generateKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		if(storageManager == null){
			storageManager = StorageManager.getInstance();
		}
		byte[] encodedKey = null;

		DatabaseQueryHelper dbHelper = storageManager.getDatabaseQueryHelper();

		String securityKeyTable = "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (`key_name` varchar(255) NOT NULL," + "`key_value` blob NOT NULL)";

		// Runs on every call, before the query, so the very first lookup on a fresh database does
		// not fail on a missing table.
		dbHelper.execSQL(DBContext.DBContextType.EVENT, securityKeyTable);

		// The name is quoted through sqlEscapeString, while the table name is concatenated as is
		// and must be a plain identifier.
		String query = "SELECT key_value FROM " + getTableName() + " WHERE key_name = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(key));
		Cursor cursor = null;

		try {

			cursor = dbHelper.cursorForRawQuery(query);

			if (cursor != null) {

				if (cursor.moveToFirst() == true) {

					encodedKey = cursor.getBlob(0);

				} else {

					// Miss path: the new key is persisted before it is returned, so a cipher is
					// never built from bytes the table does not hold.
					encodedKey = getEncodedKey(key);
					final ContentValues securityKey = new ContentValues();
					securityKey.put("key_name", key);
					securityKey.put("key_value", encodedKey);

					dbHelper.insertOrThrow(DBContext.DBContextType.EVENT, getTableName(), "key_value", securityKey);

				}

			} else {
				CCLogger.warn(TAG, "generateKey", "Unable to generate cipher key, " + getTableName()
						+ " cannot be queried.");
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return encodedKey;
	}

	protected byte[] getEncodedKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		SecureRandom secureRandom = new SecureRandom();
		keyGenerator.init(128, secureRandom);
		SecretKey secretKey = keyGenerator.generateKey();

		return secretKey.getEncoded();

	}

	/**
	 * crypt is a Cipher mode such as Cipher.ENCRYPT_MODE; the result is null when no key bytes
	 * were found.
	 */
	protected Cipher getCipher(int crypt, String key) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {

		Cipher c = null;

		byte[] keyByteArr = generateKey(key);

		if (keyByteArr != null && keyByteArr.length != 0) {

			SecretKeySpec secretKeySpec = new SecretKeySpec(keyByteArr, "AES");
			c = Cipher.getInstance("AES");
			c.init(crypt, secretKeySpec);

		}

		return c;

	}

	protected abstract String getTableName();

}
