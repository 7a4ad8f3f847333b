/*
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: delegates to android.database.DatabaseUtils.
 */
package net.sqlcipher;

import android.content.ContentValues;

public class DatabaseUtils {

    /**
     * Copies the current row into values: BLOB columns as byte[], every other column as a String.
     * Throws net.sqlcipher.CursorIndexOutOfBoundsException when the cursor is not on a row, since
     * the stand-in cursors translate the platform exception.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
