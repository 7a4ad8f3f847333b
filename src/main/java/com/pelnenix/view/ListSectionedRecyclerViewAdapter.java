/*
 * Adds typed lookups over the sections kept by SectionedRecyclerViewAdapter, casting each one to
 * S.
 */
package com.pelnenix.view;

import android.support.v7.widget.RecyclerView;

/**
 * A {@link SectionedRecyclerViewAdapter} whose sections are of type S holding items of type I,
 * looked up by index or by title.
 */
public abstract class ListSectionedRecyclerViewAdapter<S extends SectionedRecyclerViewAdapter.Section<I>, I,
        VH extends RecyclerView.ViewHolder> extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("unchecked")
    public S getSectionByIndex(int index) {
        // The unchecked cast holds only if every section added is an S; otherwise the
        // ClassCastException surfaces at the caller.
        return (S) getSections().get(index);
    }

    /**
     * @return the first section with the given title, or null
     */
    @SuppressWarnings("unchecked")
    public S getSectionByTitle(String title) {
        // Linear scan in section order, so the earliest duplicate title wins; title must not be
        // null because equals is called on it.
        for (Section section : getSections()) {
            if (title.equals(section.getTitle())) {
                return (S) section;
            }
        }
        return null;
    }
}
