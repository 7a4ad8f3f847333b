/*
 * Maps each list row index to a Position holding an int value and a type code: 0 data, 1 header, 2
 * object, 3 placeholder. Positions are appended in row order, and data and header rows are
 * counted. Lookups go by row index. Parceling writes the data count, the header count and then the
 * list, and reads them back in that order. The mutex is handed to callers; no method here locks
 * it.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.list.position.Position;

import java.util.ArrayList;
import java.util.List;

public class PositionTracker implements Parcelable {
    private List<Position> positions = new ArrayList<Position>();

    private final Object mutex = new Object();

    private int dataCount;
    private int headerCount;

    public PositionTracker() {
    }

    /**
     * Must read in the same order writeToParcel writes; each Position must be a value Parcel can
     * write and read back.
     */
    public PositionTracker(Parcel in) {
        dataCount = in.readInt();
        headerCount = in.readInt();
        in.readList(positions, this.getClass().getClassLoader());
    }

    public static final Parcelable.Creator<PositionTracker> CREATOR = new Parcelable.Creator<PositionTracker>() {
        public PositionTracker createFromParcel(Parcel in) {
            return new PositionTracker(in);
        }

        public PositionTracker[] newArray(int size) {
            return new PositionTracker[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(dataCount);
        out.writeInt(headerCount);
        out.writeList(positions);
    }

    public Object getMutex() {
        return mutex;
    }

    /**
     * After addHeader(0) then addData(5), row 0 is a header with value 0 and row 1 is data with
     * value 5; both counts are 1.
     */
    public void addData(int val) {
        dataCount++;
        positions.add(new Position(val, 0));
    }

    public void addHeader(int val) {
        headerCount++;
        positions.add(new Position(val, 1));
    }

    /**
     * Placeholders take a row but are counted in neither dataCount nor headerCount.
     */
    public void addPlaceHolder(int val) {
        positions.add(new Position(val, 3));
    }

    public boolean isObject(int pos) {
        // The is-methods index the list directly, so a row past the end throws
        // IndexOutOfBoundsException instead of returning false.
        return 2 == positions.get(pos).getType();
    }

    public boolean isData(int pos) {
        Position position = positions.get(pos);
        return position.getType() == 0;
    }

    public boolean isHeader(int pos) {
        Position position = positions.get(pos);
        return 1 == position.getType();
    }

    public boolean isPlaceHolder(int pos) {
        return 3 == positions.get(pos).getType();
    }

    public int get(int pos) {
        int result;
        // Rows past the end return -1 instead of throwing.
        if (positions.size() <= pos) {
            result = -1;
        } else {
            Position position = positions.get(pos);
            result = position.get();
        }
        return result;
    }

    public int getHeaderPositionAt(int pos) {
        int header = -1;
        if (positions.size() > pos) {
            Position position = positions.get(pos);
            // Returns the value only when the row is a header; other rows and rows past the end
            // give -1.
            if (isHeader(pos)) {
                header = position.get();
            }
        }
        return header;
    }

    public Object getObjectAt(int pos) {
        Object value;
        if (positions.size() <= pos) {
            // Past the end this returns a boxed -1, and rows that are not objects return null.
            value = -1;
        } else {
            Position position = positions.get(pos);
            value = isObject(pos) ? position.value() : null;
        }
        return value;
    }

    public Integer getPlaceHolderEnumAt(int pos) {
        // Delegates to get, so rows past the end give -1.
        return get(pos);
    }

    public int size() {
        return positions.size();
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void clear() {
        dataCount = 0;
        headerCount = 0;
        positions.clear();
    }
}
