/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursor: wraps a platform cursor so that it
 * is a net.sqlcipher.Cursor and throws SQLCipher's exception types instead of the platform's.
 */
package net.sqlcipher.database;

import android.database.CharArrayBuffer;
import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    /**
     * Wraps a platform cursor, unlike SQLCipher's own SQLiteCursor, which is a windowed cursor
     * built from its database, cursor driver, edit table and query.
     */
    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns null for a null platform cursor, so callers keep the platform's null checks.
     */
    static SQLiteCursor wrap(android.database.Cursor cursor) {
        return cursor == null ? null : new SQLiteCursor(cursor);
    }

    private static RuntimeException translate(RuntimeException e) {
        if (e instanceof android.database.CursorIndexOutOfBoundsException) {
            RuntimeException translated = new net.sqlcipher.CursorIndexOutOfBoundsException(e.getMessage());
            translated.initCause(e);
            return translated;
        }
        return SQLiteDatabase.translate(e);
    }

    @Override
    public int getCount() {
        // The platform cursor runs the query on the first getCount or move, so SQL errors can
        // surface here as well as at query time.
        try {
            return super.getCount();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean move(int offset) {
        try {
            return super.move(offset);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        try {
            return super.moveToPosition(position);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToFirst() {
        try {
            return super.moveToFirst();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToLast() {
        try {
            return super.moveToLast();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToNext() {
        try {
            return super.moveToNext();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToPrevious() {
        try {
            return super.moveToPrevious();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            return super.getBlob(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        try {
            super.copyStringToBuffer(columnIndex, buffer);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public short getShort(int columnIndex) {
        try {
            return super.getShort(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return super.getInt(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            return super.getLong(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        try {
            return super.getFloat(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        try {
            return super.getDouble(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public int getType(int columnIndex) {
        try {
            return super.getType(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        try {
            return super.isNull(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }
}
