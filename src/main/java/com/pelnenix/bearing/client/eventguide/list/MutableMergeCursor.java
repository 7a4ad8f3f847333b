/*
 * Presents a list of cursors as one AbstractCursor whose rows are each cursor's rows joined in
 * list order. onMove maps a global position to one cursor and a local offset by walking cumulative
 * counts, then stores that cursor in currentCursor, which every column getter reads. More cursors
 * can be appended with add. Data-set changes in the cursors given to the constructor reset mPos so
 * the next move resolves the cursor again. close closes every cursor and empties the list.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.pelnenix.util.CCLogger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

public class MutableMergeCursor extends AbstractCursor {

    private static final String TAG = MutableMergeCursor.class.getSimpleName();

    private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();

    private Cursor currentCursor;

    private boolean registered;

    /**
     * A non-null array must hold at least one element, because element 0 is read as the starting
     * cursor; a null array leaves the list empty.
     */
    public MutableMergeCursor(Cursor[] cursors) {
        if (null != cursors) {
            this.cursors.addAll(Arrays.asList(cursors));
            currentCursor = cursors[0];
        }

        // Register with each cursor's dataset observer so that any data set change
        // (invalidate or changed) of a cursor resets the current position.
        for (Cursor cursor : this.cursors) {
            if (cursor != null) {
                DataSetObserver observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Setting mPos to -1 puts the merged cursor before its first row, so the
                        // next move goes through onMove again.
                        mPos = -1;
                    }

                    @Override
                    public void onInvalidated() {
                        mPos = -1;
                    }
                };

                cursor.registerDataSetObserver(observer);
            }
        }

    }

    /**
     * Falls back to the first cursor when none has been chosen, as before any move; after close
     * the list is empty and the result stays null.
     */
    protected Cursor getCurrentCursor() {
        if (currentCursor == null && !cursors.isEmpty()) {
            currentCursor = cursors.get(0);
        }
        return currentCursor;
    }

    public boolean add(Cursor cursor) {
        boolean result = false;
        // Duplicates are found with contains, so equal cursors are rejected with a warning and
        // false is returned.
        if (!cursors.contains(cursor)) {
            result = cursors.add(cursor);
        } else {
            CCLogger.warn(TAG, "add: cursor already exists in list.  cursor=" + cursor);
        }
        return result;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Null entries add nothing to the total.
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                count += cursor.getCount();
            }
        }
        return count;
    }

    /**
     * With cursors of 3 and 5 rows, position 4 fails 4 < 3, so the start becomes 3; it then passes
     * 4 < 8 and moves the second cursor to row 1. A position of 8 or more leaves currentCursor
     * null and returns false. Null entries are skipped without moving the start.
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Find the right cursor
        currentCursor = null;
        int cursorStartPos = 0;
        int size = cursors.size();
        for (int i = 0; i < size; i++) {
            Cursor cursor = cursors.get(i);
            if (cursor != null) {
                if (newPosition < cursor.getCount() + cursorStartPos) {
                    currentCursor = cursor;
                    break;
                }
                cursorStartPos += cursor.getCount();
            }
        }

        // Move it to the right position
        return currentCursor != null
                && currentCursor.moveToPosition(newPosition - cursorStartPos);
    }

    @Override
    public String getString(int column) {
        // The typed getters throw when no cursor is available, while getBlob returns null and
        // getColumnNames returns an empty array instead.
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getString(column);
    }

    @Override
    public short getShort(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getShort(column);
    }

    @Override
    public int getInt(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getInt(column);
    }

    @Override
    public long getLong(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getLong(column);
    }

    @Override
    public float getFloat(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        if (getCurrentCursor() == null) throw new InvalidParameterException("Cursor must exist");
        return getCurrentCursor().isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return (getCurrentCursor() != null) ? getCurrentCursor().getBlob(column) : null;
    }

    @Override
    public String[] getColumnNames() {
        // The names come from the current cursor, which is the first one until a move picks
        // another.
        return (getCurrentCursor() != null) ? getCurrentCursor().getColumnNames() : new String[0];
    }

    @Override
    public void deactivate() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.deactivate();
            }
        }
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Emptying the list makes getCount return 0 and getCurrentCursor return null afterwards.
        cursors.clear();
        currentCursor = null;
    }

    @Override
    public boolean requery() {
        boolean result = true;
        // Stops at the first cursor whose requery fails, so later cursors are not requeried; an
        // empty list returns true.
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.requery()) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // The flag lets only one content observer through to the parent; later registrations are
        // ignored until unregisterContentObserver clears it.
        if (!registered) {
            registered = true;
            super.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if (registered) {
            // Passes on whichever observer is given and clears the flag.
            super.unregisterContentObserver(observer);
            registered = false;
        }
    }
}
