/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what the stand-in SQLiteDatabase
 * throws in place of android.database.sqlite.SQLiteException (and for a wrong key).
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
