// Stand-in for Loopeer's ItemTouchHelperExtension library, built on the support ItemTouchHelper:
// rows whose ViewHolder implements Extension are swiped open up to getActionWidth() and stay open
// (the "opened" row) until closeOpenedPreItem(), a touch on another row or a new swipe closes them;
// other rows behave exactly as with ItemTouchHelper.
package com.loopeer.itemtouchhelperextension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration
        implements RecyclerView.OnChildAttachStateChangeListener {

    /**
     * The same contract as the support ItemTouchHelper.Callback. For Extension rows, onChildDraw
     * receives a dX already limited to the action width (negative when opened towards the start in
     * LTR), and clearView is called once the row has closed again.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {
    }

    /**
     * Swipe-to-reveal state of one Extension row, from the start of its swipe until it has closed.
     */
    private static final class Reveal {
        /** Translation currently shown. */
        float shown;
        /** Translation shown when the current swipe began. */
        float start;
        /** False while the wrapped helper still draws this row (its swipe or recover animation). */
        boolean helperDone;
        ValueAnimator animator;

        void cancelAnimation() {
            if (animator != null) {
                ValueAnimator running = animator;
                animator = null;
                running.cancel();
            }
        }
    }

    private final Callback callback;
    private final ItemTouchHelper helper;
    private RecyclerView recyclerView;
    /** The Extension row the helper is swiping now, or null. */
    private RecyclerView.ViewHolder swiping;
    /** The row that is open or opening, or null. */
    private RecyclerView.ViewHolder opened;
    private final Map<RecyclerView.ViewHolder, Reveal> reveals = new HashMap<RecyclerView.ViewHolder, Reveal>();
    /** Rows closed since the last frame; drawn once more at 0 so the last frame is the closed one. */
    private final List<RecyclerView.ViewHolder> justClosed = new ArrayList<RecyclerView.ViewHolder>();

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // A touch that starts outside the opened row closes it.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && opened != null) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child == null || rv.getChildViewHolder(child) != opened) {
                    closeOpenedPreItem();
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
        this.helper = new ItemTouchHelper(new Bridge());
    }

    public void attachToRecyclerView(RecyclerView rv) {
        if (recyclerView == rv) {
            return;
        }

        if (recyclerView != null) {
            recyclerView.removeItemDecoration(this);
            recyclerView.removeOnItemTouchListener(touchListener);
            recyclerView.removeOnChildAttachStateChangeListener(this);
            closeAllNow();
        }

        recyclerView = rv;

        if (rv != null) {
            // Added before the helper's listener, so it sees each ACTION_DOWN first.
            rv.addOnItemTouchListener(touchListener);
        }
        helper.attachToRecyclerView(rv);
        if (rv != null) {
            rv.addItemDecoration(this);
            rv.addOnChildAttachStateChangeListener(this);
        }
    }

    /**
     * Animates the opened row (if any) back to 0, then calls the callback's clearView for it.
     */
    public void closeOpenedPreItem() {
        RecyclerView.ViewHolder holder = opened;
        if (holder == null) {
            return;
        }

        opened = null;
        Reveal reveal = reveals.get(holder);
        if (reveal != null) {
            settle(holder, reveal, 0f);
        }
    }

    private static float actionWidth(RecyclerView.ViewHolder holder) {
        return Math.max(0f, ((Extension) holder).getActionWidth());
    }

    private static float clamp(float value, float width) {
        return Math.max(-width, Math.min(width, value));
    }

    private void invalidate() {
        if (recyclerView != null) {
            recyclerView.invalidate();
        }
    }

    /**
     * On release, a row pulled at least half its action width opens fully; any other closes.
     */
    private void release(RecyclerView.ViewHolder holder) {
        swiping = null;
        Reveal reveal = reveals.get(holder);
        if (reveal == null) {
            return;
        }

        float width = actionWidth(holder);
        float target = width > 0f && Math.abs(reveal.shown) >= width / 2f ? Math.signum(reveal.shown) * width : 0f;
        if (target != 0f) {
            opened = holder;
        }
        settle(holder, reveal, target);
    }

    private void settle(final RecyclerView.ViewHolder holder, final Reveal reveal, final float target) {
        reveal.cancelAnimation();

        // A row that is not on screen gets no frames, so it goes straight to the target.
        if (recyclerView == null || holder.itemView.getParent() != recyclerView) {
            reveal.shown = target;
            if (target == 0f) {
                finish(holder);
            }
            return;
        }

        long duration = callback.getAnimationDuration(recyclerView, ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL,
                target - reveal.shown, 0f);
        final ValueAnimator animator = ValueAnimator.ofFloat(reveal.shown, target);
        animator.setDuration(Math.max(0L, duration));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (reveal.animator == animation) {
                    reveal.shown = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation was replaced (new swipe, closing, detach); it finishes nothing.
                if (reveal.animator != animation) {
                    return;
                }
                reveal.animator = null;
                reveal.shown = target;
                if (target == 0f) {
                    finish(holder);
                } else {
                    invalidate();
                }
            }
        });
        reveal.animator = animator;
        animator.start();
    }

    /**
     * The row is closed: forget it and let the callback reset its views.
     */
    private void finish(RecyclerView.ViewHolder holder) {
        Reveal reveal = reveals.remove(holder);
        if (reveal != null) {
            reveal.cancelAnimation();
        }
        if (opened == holder) {
            opened = null;
        }
        if (recyclerView != null) {
            callback.clearView(recyclerView, holder);
            if (holder.itemView.getParent() == recyclerView) {
                justClosed.add(holder);
                invalidate();
            }
        }
    }

    private void closeAllNow() {
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(reveals.keySet())) {
            finish(holder);
        }
        justClosed.clear();
        swiping = null;
        opened = null;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (Map.Entry<RecyclerView.ViewHolder, Reveal> entry : new ArrayList<Map.Entry<RecyclerView.ViewHolder, Reveal>>(reveals.entrySet())) {
            RecyclerView.ViewHolder holder = entry.getKey();
            Reveal reveal = entry.getValue();
            if (holder != swiping && reveal.helperDone) {
                int count = c.save();
                callback.onChildDraw(c, parent, holder, reveal.shown, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
                c.restoreToCount(count);
            }
        }

        for (RecyclerView.ViewHolder holder : justClosed) {
            if (!reveals.containsKey(holder)) {
                int count = c.save();
                callback.onChildDraw(c, parent, holder, 0f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
                c.restoreToCount(count);
            }
        }
        justClosed.clear();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (Map.Entry<RecyclerView.ViewHolder, Reveal> entry : new ArrayList<Map.Entry<RecyclerView.ViewHolder, Reveal>>(reveals.entrySet())) {
            RecyclerView.ViewHolder holder = entry.getKey();
            Reveal reveal = entry.getValue();
            if (holder != swiping && reveal.helperDone) {
                int count = c.save();
                callback.onChildDrawOver(c, parent, holder, reveal.shown, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
                c.restoreToCount(count);
            }
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
    }

    /**
     * A row that leaves the screen (for example to be recycled) is closed at once.
     */
    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        // A row being swiped is released by the helper first.
        if (holder != null && holder != swiping && reveals.containsKey(holder)) {
            finish(holder);
        }
    }

    /**
     * The callback given to the wrapped ItemTouchHelper: it forwards everything to the Callback,
     * except that Extension rows never complete a swipe, their drawn translation is the reveal's,
     * and their release is animated by this class instead of the helper.
     */
    private final class Bridge extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            return callback.getMovementFlags(rv, viewHolder);
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            return callback.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public boolean canDropOver(RecyclerView rv, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return callback.canDropOver(rv, current, target);
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return callback.onMove(rv, viewHolder, target);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return callback.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return callback.isItemViewSwipeEnabled();
        }

        @Override
        public int getBoundingBoxMargin() {
            return callback.getBoundingBoxMargin();
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            // An Extension row can never be pulled past this, so its swipe never completes.
            return viewHolder instanceof Extension ? Float.MAX_VALUE : callback.getSwipeThreshold(viewHolder);
        }

        @Override
        public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
            return callback.getMoveThreshold(viewHolder);
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            // No fling completes the swipe of an Extension row either.
            return swiping != null ? Float.MAX_VALUE : callback.getSwipeEscapeVelocity(defaultValue);
        }

        @Override
        public float getSwipeVelocityThreshold(float defaultValue) {
            return callback.getSwipeVelocityThreshold(defaultValue);
        }

        @Override
        public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
            return callback.chooseDropTarget(selected, dropTargets, curX, curY);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            callback.onSwiped(viewHolder, direction);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                if (swiping != null && swiping != viewHolder) {
                    release(swiping);
                }

                // Any new swipe or drag closes the opened row, unless it is that row being swiped again.
                if (opened != null && (opened != viewHolder || actionState != ItemTouchHelper.ACTION_STATE_SWIPE)) {
                    closeOpenedPreItem();
                }

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof Extension) {
                    Reveal reveal = reveals.get(viewHolder);
                    if (reveal == null) {
                        reveal = new Reveal();
                        reveals.put(viewHolder, reveal);
                    }
                    reveal.cancelAnimation();
                    reveal.start = reveal.shown;
                    reveal.helperDone = false;
                    swiping = viewHolder;
                    if (opened == viewHolder) {
                        opened = null;
                    }
                }
            } else if (swiping != null) {
                release(swiping);
            }

            callback.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onMoved(RecyclerView rv, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            callback.onMoved(rv, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            Reveal reveal = reveals.get(viewHolder);
            if (reveal != null) {
                // The helper is done with the row; it is drawn (and later cleared) by the extension.
                reveal.helperDone = true;
                invalidate();
                return;
            }
            callback.clearView(rv, viewHolder);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Float revealed = revealedDx(viewHolder, dX, actionState, isCurrentlyActive);
            if (revealed != null) {
                callback.onChildDraw(c, rv, viewHolder, revealed, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Float revealed = revealedDx(viewHolder, dX, actionState, isCurrentlyActive);
            if (revealed != null) {
                callback.onChildDrawOver(c, rv, viewHolder, revealed, dY, actionState, isCurrentlyActive);
            }
        }

        /**
         * The dX to draw for the helper, or null when the extension draws the row itself. While an
         * Extension row is swiped, its translation is the one at swipe start plus dX, limited to
         * the action width either way.
         */
        private Float revealedDx(RecyclerView.ViewHolder viewHolder, float dX, int actionState, boolean isCurrentlyActive) {
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || !(viewHolder instanceof Extension)) {
                return dX;
            }

            Reveal reveal = reveals.get(viewHolder);
            if (reveal == null) {
                return clamp(dX, actionWidth(viewHolder));
            }
            if (isCurrentlyActive && viewHolder == swiping) {
                reveal.shown = clamp(reveal.start + dX, actionWidth(viewHolder));
            } else if (reveal.helperDone) {
                return null;
            }
            return reveal.shown;
        }

        @Override
        public long getAnimationDuration(RecyclerView rv, int animationType, float animateDx, float animateDy) {
            // The helper's own recover animation of a released Extension row is skipped; the row
            // settles open or closed with the extension's animation.
            if (swiping != null && animationType == ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL) {
                return 0L;
            }
            return callback.getAnimationDuration(rv, animationType, animateDx, animateDy);
        }

        @Override
        public int interpolateOutOfBoundsScroll(RecyclerView rv, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
            return callback.interpolateOutOfBoundsScroll(rv, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        }
    }
}
