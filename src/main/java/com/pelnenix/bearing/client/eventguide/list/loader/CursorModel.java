package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts come from the PositionTracker; with no tracker, every count is 0 and isEmpty is true.
 */
public abstract class CursorModel<T> extends Model<T> {

    protected PositionTracker tracker;
    protected List<String> sectionHeaders;


    public abstract boolean hasCursor();

    /**
     * Close the cursor
     */
    public abstract void closeCursor();


    public PositionTracker getPositionTracker(){
        // Created lazily, so getPositionTracker never returns null, while the count getters avoid
        // creating one.
        if(tracker == null){
            tracker = new PositionTracker();
        }

        return tracker;
    }

    public int getRecordCount(){
        return tracker == null ? 0 : tracker.getDataCount();
    }

    public int getSectionHeaderCount(){
        return tracker == null ? 0 : tracker.getHeaderCount();
    }

    protected List<String> getSectionHeaders(){
        if(this.sectionHeaders == null){
            this.sectionHeaders = new ArrayList<String>();
        }
        return sectionHeaders;
    }

    /**
     * Method used to get the {@link Cursor} returned by the {@link CursorModel}.
     *
     * @return the main {@link Cursor} of the {@link CursorModel}.
     */
    public abstract Cursor getMergeCursor();

    /**
     * Method to determine whether the {@link CursorModel} has no items
     *
     * @return true if the model has no items.  Otherwise, false.
     */
    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Method used to get the number of records found.
     *
     * @return number of records.
     */
    @Override
    public int getCount() {
        // Counts all tracker entries, so it can differ from getRecordCount, which counts data rows
        // only.
        return tracker == null ? 0 : tracker.size();
    }

    @Override
    public boolean hasMore() {
        // Default is no further pages; paged models override this, or PagedListLoader never
        // requests another page.
        return false;
    }

    /**
     * Returns the {@link Uri} for the {@link CursorModel}
     */
    public abstract Uri getContentUri();

    /**
     * Performs a clean duplication of the {@link CursorModel}
     * Clean duplicates contain no Cursors, and are reset and for the initial load
     */
    public Object cleanDuplicate() throws CloneNotSupportedException{
        throw new CloneNotSupportedException("not implemented");
    }

    public abstract boolean isClosed();
}
