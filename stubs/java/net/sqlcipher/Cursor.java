/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type returned by the stand-in
 * SQLiteDatabase (a wrapper over a platform cursor, see net.sqlcipher.database.SQLiteCursor).
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
