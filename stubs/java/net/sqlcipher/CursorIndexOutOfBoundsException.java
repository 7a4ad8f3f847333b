/*
 * Stand-in for SQLCipher's net.sqlcipher.CursorIndexOutOfBoundsException: thrown by the cursors of
 * the stand-in SQLiteDatabase where the platform cursor throws its own CursorIndexOutOfBoundsException.
 */
package net.sqlcipher;

public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(int index, int size) {
        super("Index " + index + " requested, with a size of " + size);
    }

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
