/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDiskIOException: thrown by the stand-in
 * SQLiteDatabase in place of android.database.sqlite.SQLiteDiskIOException.
 */
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {

    public SQLiteDiskIOException() {
    }

    public SQLiteDiskIOException(String error) {
        super(error);
    }
}
