/*
 * Maps list positions onto a grouped cursor by placing header positions between the rows.
 * buildSections records the list position each group's header takes. Every position-based method
 * first asks isHeader, then either answers from that map or moves the position back to a cursor
 * row by subtracting the headers before it. The map is rebuilt in the constructor and on each
 * swapCursor, before the superclass sees the new cursor, so counts and positions follow the
 * current cursor.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * CursorAdapter that puts a section header before each run of rows with the same value in the
 * group column (the cursor must be sorted by that column). Header rows show
 * {@link #formatGroup(String)} of the value in the header layout (the layout root when it is a
 * TextView, else its {@code @id/list_header_title}) and cannot be clicked. getItem returns the
 * group value for a header row and the cursor, moved to the row, for an item row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final int headerLayoutRes;
    private final int groupColumnIndex;

    /**
     * Header title by list position.
     */
    private SparseArray<String> sections = new SparseArray<String>();

    /**
     * @param headerLayoutRes  layout of a section header
     * @param groupColumnIndex index of the cursor column that groups the rows
     */
    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayoutRes, int groupColumnIndex) {
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);
        this.headerLayoutRes = headerLayoutRes;
        this.groupColumnIndex = groupColumnIndex;
        buildSections(cursor);
    }

    /**
     * @return the header title shown for a group value; the value itself unless overridden
     */
    public String formatGroup(String group) {
        return group;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Rebuilt before the swap, so the change notice the superclass sends already finds headers
        // that match the new cursor; a null or closed cursor leaves no headers.
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Walks the cursor once and records a header before the first row of each group.
     */
    private void buildSections(Cursor cursor) {
        SparseArray<String> newSections = new SparseArray<String>();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            String previousGroup = null;
            boolean first = true;
            int row = 0;
            // Example with groups A, A, B: row 0 puts header A at position 0, and row 2 puts
            // header B at 2 + 1 = 3, so the list reads header 0, rows at 1 and 2, header 3, row at
            // 4.
            do {
                String group = cursor.getString(groupColumnIndex);
                // The first row always opens a group, even when its value is null; each later row
                // opens one only when its value differs from the previous group, compared
                // null-safely.
                if (first || !equals(group, previousGroup)) {
                    // The header takes the list position in front of its first row.
                    newSections.put(row + newSections.size(), group);
                    previousGroup = group;
                    first = false;
                }
                row++;
            } while (cursor.moveToNext());
        }
        sections = newSections;
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private boolean isHeader(int position) {
        return sections.indexOfKey(position) >= 0;
    }

    /**
     * @return the cursor row of a list position (an item row)
     */
    private int getCursorPosition(int position) {
        // SparseArray keeps its keys ascending, so counting stops at the first header at or after
        // the position; with headers at 0 and 3, position 4 has two headers before it and maps to
        // cursor row 2.
        int headersBefore = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.keyAt(i) < position) {
                headersBefore++;
            } else {
                break;
            }
        }
        return position - headersBefore;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Each group adds one row to the count, so three cursor rows in two groups count five.
        return count == 0 ? 0 : count + sections.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return sections.get(position);
        }
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Header ids are negative (position 0 gives -1, position 3 gives -4), which keeps them
            // apart from non-negative cursor row ids.
            return -(position + 1);
        }
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            View view = convertView;
            // getItemViewType keeps headers and items apart, so a view handed in here is always a
            // recycled header; a new one is inflated only when none is given.
            if (view == null) {
                view = inflater.inflate(headerLayoutRes, parent, false);
            }
            TextView title = view instanceof TextView
                    ? (TextView) view
                    : (TextView) view.findViewById(R.id.list_header_title);
            // A header layout with neither a TextView root nor the title id shows no text rather
            // than failing.
            if (title != null) {
                title.setText(formatGroup(sections.get(position)));
            }
            return view;
        }
        // CursorAdapter moves the cursor to the shifted row and then calls newView or bindView.
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
