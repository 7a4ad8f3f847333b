/*
 * Extends the default RecyclerView item animator so that, when the session_capacity feature is on
 * and a schedule row's pending-reservation spinner disappears, the row keeps its old toggle,
 * spinner and pill state until the spinner has been visible for 700 ms in total, and only then
 * shows the new state. ScheduleToggleInfo captures those row values before and after a change, and
 * animateChange compares the two snapshots. Each delay runs as a ValueAnimator stored per view
 * holder in animatorMap. isRunning, endAnimation and endAnimations consult that map so
 * RecyclerView treats these delays like its own animations.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.view.PillView;

/**
 * A special ItemAnimator that animates schedule item toggle changes, delaying the final toggle
 * state while a pending reservation spinner finishes.
 */
public class ScheduleItemAnimator extends DefaultItemAnimator {

    /**
     * Holds at most one delay animator per view holder; an entry is removed in that animator's
     * onAnimationEnd.
     */
    private ArrayMap<RecyclerView.ViewHolder, Animator> animatorMap = new ArrayMap<>();

    /**
     * Returning true makes RecyclerView reuse the same holder for change animations, so
     * animateChange receives oldHolder == newHolder and the custom branch below runs.
     */
    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // having this always return true allows us to cross fade the item
        return true;
    }

    @Override
    public boolean animateChange(final RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        if (oldHolder != newHolder) {
            // Cross fading between different holders is left to the default animator.
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
        } else {
            // These casts assume every holder in this list is a ScheduleListItemViewHolder and
            // every info came from obtainHolderInfo.
            final ScheduleListItemViewHolder viewHolder = (ScheduleListItemViewHolder)newHolder;
            final boolean wasSelected = ((ScheduleToggleInfo)preInfo).isSelected;
            final boolean isSelected = ((ScheduleToggleInfo)postInfo).isSelected;
            final boolean wasPending = ((ScheduleToggleInfo)preInfo).visibilityOfPendingSpinner == View.VISIBLE;
            final boolean isPending = ((ScheduleToggleInfo)postInfo).visibilityOfPendingSpinner == View.VISIBLE;
            // This is true only when the spinner was visible before the change and is not visible
            // after it.
            final boolean pendingActionCompleted = wasPending && !isPending;

            if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                // A delay already running on this holder is cancelled first; cancelling a
                // ValueAnimator also runs its onAnimationEnd, which applies that earlier final
                // state and removes the map entry before the new animator is put.
                if (animatorMap.get(viewHolder) != null) {
                    final Animator animator = animatorMap.get(viewHolder);
                    animator.cancel();
                }

                // If our action completed, animate the animation
                if (pendingActionCompleted) {
                    ValueAnimator animator = ValueAnimator.ofInt(0, 1);
                    // The pending spinner is shown for at most 700ms in total, so only the
                    // remaining part of that time is waited here.
                    final int progressiveUpdateNoticeAnimationTime = 700;
                    long delta = System.currentTimeMillis() - ((ScheduleToggleInfo) preInfo).pendingSpinnerAnimationStartTime;
                    // For example, if the spinner started 250 ms ago the delay is 450 ms; if it
                    // started 900 ms ago the delay is clamped to 0 and the new state appears at
                    // once.
                    delta = Math.max(progressiveUpdateNoticeAnimationTime - delta, 0L);
                    animator.setDuration(delta);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // By this point the holder already shows the post-change values, so
                            // the pre-change snapshot is restored to keep the old state visible
                            // during the delay.
                            viewHolder.scheduleToggle.setVisibility(((ScheduleToggleInfo) preInfo).visibilityOfToggle);
                            viewHolder.scheduleToggle.setState(((ScheduleToggleInfo) preInfo).isSelected);
                            viewHolder.pendingReservation.setVisibility(((ScheduleToggleInfo) preInfo).visibilityOfPendingSpinner);
                            viewHolder.scheduleItemPill.setPillState(((ScheduleToggleInfo) preInfo).pillState);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewHolder.scheduleToggle.setVisibility(((ScheduleToggleInfo) postInfo).visibilityOfToggle);
                            viewHolder.pendingReservation.setVisibility(((ScheduleToggleInfo) postInfo).visibilityOfPendingSpinner);
                            // The final toggle state is set with animation on, and only afterwards
                            // is RecyclerView told the change has finished.
                            viewHolder.scheduleToggle.setState(((ScheduleToggleInfo) postInfo).isSelected, true);
                            viewHolder.scheduleItemPill.setPillState(((ScheduleToggleInfo) postInfo).pillState);
                            dispatchAnimationFinished(viewHolder);
                            // Removing the entry is what lets isRunning report false once no other
                            // animations remain.
                            animatorMap.remove(viewHolder);
                        }
                    });
                    animatorMap.put(viewHolder, animator);
                    animator.start();
                    return true;
                }
            }

            // Outside the delayed path, only a change from unselected to selected animates the
            // toggle; everything else is left to the default change handling.
            if (!wasSelected && isSelected) {
                ScheduleListItemViewHolder scheduleListItemViewHolder =
                        (ScheduleListItemViewHolder) newHolder;
                scheduleListItemViewHolder.scheduleToggle.setState(isSelected, true);
            }
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
        }
    }

    @Override
    public boolean isRunning() {
        // Pending delays count as running, so RecyclerView waits for them as it does for the
        // default animations.
        return super.isRunning() || !animatorMap.isEmpty();
    }

    @Override
    public ItemHolderInfo obtainHolderInfo() {
        return new ScheduleToggleInfo();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        Animator animator = animatorMap.get(item);
        if (animator != null) {
            // Cancelling runs the listener's onAnimationEnd, which jumps the row to its final
            // state and removes the map entry.
            animator.cancel();
        }
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        if (!animatorMap.isEmpty()) {
            int numRunning = animatorMap.size();
            // The loop runs backwards because each cancel removes its own entry in onAnimationEnd,
            // which shifts later indices; entries before the current index keep their positions.
            for (int i = numRunning - 1; i >= 0; i--) {
                // Skip null entries rather than failing on them.
                if (animatorMap.valueAt(i) != null) {
                    animatorMap.valueAt(i).cancel();
                }
            }
        }
    }

    /**
     * We use a custom RecyclerView.ItemAnimator.ItemHolderInfo to keep track of the
     * item properties of schedule items to make sure we pick up the correct values.
     */
    @SuppressLint("ParcelCreator")
    private class ScheduleToggleInfo extends ItemHolderInfo {

        PillView.PillState pillState;

        boolean isSelected;

        int visibilityOfToggle;

        int visibilityOfPendingSpinner;

        long pendingSpinnerAnimationStartTime;

        @Override
        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder, int flags) {
            // Other holder types record only the default bounds, leaving the toggle fields at
            // their defaults.
            if (holder instanceof ScheduleListItemViewHolder) {
                ScheduleListItemViewHolder viewHolder = (ScheduleListItemViewHolder) holder;
                pillState = viewHolder.scheduleItemPill.getPillState();
                isSelected = viewHolder.scheduleToggle.isSelected();
                visibilityOfToggle = viewHolder.scheduleToggle.getVisibility();
                visibilityOfPendingSpinner = viewHolder.pendingReservation.getVisibility();
                // The spinner's start time is what the 700 ms remaining-delay calculation in
                // animateChange measures from.
                pendingSpinnerAnimationStartTime = viewHolder.pendingReservation.getAnimationStartTime();
            }
            return super.setFrom(holder, flags);
        }
    }
}
