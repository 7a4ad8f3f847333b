/*
 * Maps positions by walking the binder list and subtracting each binder's count. Every lookup
 * costs time linear in the number of binders and always uses the counts as they are now.
 */
package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps its binders in a list; rows follow the list order, each binder's rows directly after the
 * previous binder's. A binder's view type is its index in the list, so binders are only appended.
 * Example: binders with 1, 0 and 3 rows give adapter positions 0 (binder 0) and 1 to 3 (binder 2,
 * local 0 to 2).
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    private final List<RecyclerViewDataBinder> binderList = new ArrayList<>();

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binderList) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int remaining = position;
        for (int viewType = 0; viewType < binderList.size(); viewType++) {
            remaining -= binderList.get(viewType).getItemCount();
            // The first binder whose count drives the remainder below zero owns the row. With
            // counts 1, 0 and 3 and position 2, the remainder goes 1, 1, then -2, giving view type
            // 2. A binder with 0 rows never takes a row.
            if (remaining < 0) {
                return viewType;
            }
        }
        throw new IndexOutOfBoundsException("No binder holds position " + position);
    }

    @Override
    protected RecyclerViewDataBinder getDataBinder(int viewType) {
        return binderList.get(viewType);
    }

    @Override
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition) {
        int index = binderList.indexOf(binder);
        if (index < 0) {
            throw new IllegalArgumentException(binder + " is not in this adapter");
        }
        int position = binderPosition;
        // Adds the rows of every earlier binder. Binder 2, local 1, with counts 1, 0 and 3 gives 1
        // + 1 + 0 = 2.
        for (int i = 0; i < index; i++) {
            position += binderList.get(i).getItemCount();
        }
        return position;
    }

    @Override
    protected int getBinderPosition(int position) {
        int binderPosition = position;
        for (RecyclerViewDataBinder binder : binderList) {
            int count = binder.getItemCount();
            if (binderPosition < count) {
                // Same walk as getItemViewType, but it returns what remains instead of the index.
                // Position 3 with counts 1, 0 and 3 leaves 2 after the first two binders, which is
                // local row 2 of binder 2.
                return binderPosition;
            }
            binderPosition -= count;
        }
        throw new IndexOutOfBoundsException("No binder holds position " + position);
    }

    /**
     * Appends the binders after those already held.
     */
    public void addAllBinder(List<RecyclerViewDataBinder> binders) {
        binderList.addAll(binders);
        // Every row is refreshed, since the new binders' rows and view types are new to
        // RecyclerView.
        notifyDataSetChanged();
    }

    /**
     * The binders in row order, as a read-only view.
     */
    public List<RecyclerViewDataBinder> getBinderList() {
        return Collections.unmodifiableList(binderList);
    }
}
