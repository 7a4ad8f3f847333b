/*
 * Answers ItemTouchHelperExtension's questions for each row and moves only a row's content view
 * during a swipe. getMovementFlags decides per row whether it may move, onChildDraw translates the
 * content view by dX while swiping, and clearView puts that offset back to zero when the gesture
 * ends, so a recycled row does not keep it.
 */
package com.pelnenix.view.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

/**
 * Swipe handling for lists whose rows are {@link ISwipable}: only rows that say they are swipable
 * move, in the given directions, and only their content view moves, so the actions laid out
 * behind it (a delete button) show in the space it leaves. Rows that are not ISwipable (headers,
 * the load-more spinner) never move.
 */
public class ItemTouchCallback extends ItemTouchHelperExtension.Callback {

    /**
     * Given to every ISwipable row; swipeDirs are withheld while the row says it is not swipable.
     */
    private final int dragDirs;
    private final int swipeDirs;

    /**
     * @param dragDirs  the directions a row may be dragged in (0 for none)
     * @param swipeDirs the directions a row may be swiped in, e.g. ItemTouchHelper.START
     */
    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ISwipable)) {
            return makeMovementFlags(0, 0);
        }
        // isSwipable is asked each time the helper wants the flags, so a row becomes swipable as
        // soon as its own state changes.
        int swipeFlags = ((ISwipable) viewHolder).isSwipable() ? swipeDirs : 0;
        return makeMovementFlags(dragDirs, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A swipe only uncovers the row's actions; the row itself stays in the list.
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press dragging starts only when drag directions were given, and even then onMove
        // refuses every move.
        return dragDirs != 0;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipes are redirected; drags, and rows without a content view, fall back to the
        // library's default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof ISwipable
                && ((ISwipable) viewHolder).getContentView() != null) {
            // Only the content moves; the actions behind it stay where they are laid out.
            ((ISwipable) viewHolder).getContentView().setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, then this class undoes the offset it set itself, which the helper does
        // not know about.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ISwipable && ((ISwipable) viewHolder).getContentView() != null) {
            ((ISwipable) viewHolder).getContentView().setTranslationX(0f);
        }
    }
}
