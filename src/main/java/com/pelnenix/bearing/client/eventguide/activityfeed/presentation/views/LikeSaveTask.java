/*
 * The task's three callbacks run in a fixed order. onPreExecute redraws the button and detaches
 * its listener on the main thread. doInBackground then saves the post. onPostExecute reattaches
 * the given listener on the main thread. The button is drawn from the post as it stands when the
 * task starts, so the post must already hold the new like state and count. A null button skips
 * both main-thread steps, but the save still runs.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.view.StyledCustomToggleButton;

/**
 * Follows a tap on a card's like button, once the post's like state and count have been changed
 * locally and the request sent. Right away, on the main thread, the button shows the new state
 * (the look the card gives it) and stops taking taps; the post is then stored off the main thread,
 * and the tap listener is put back. A card rebound meanwhile already has a listener of its own and
 * keeps it.
 */
class LikeSaveTask extends AsyncTask<Void, Void, Void> {

    /**
     * The listener to restore afterwards, normally the one whose tap started this task.
     */
    private final View.OnClickListener likeListener;
    private final FeedItem feedItem;
    private final StyledCustomToggleButton likeButton;

    LikeSaveTask(View.OnClickListener likeListener, FeedItem feedItem, StyledCustomToggleButton likeButton) {
        this.likeListener = likeListener;
        this.feedItem = feedItem;
        this.likeButton = likeButton;
    }

    @Override
    protected void onPreExecute() {
        if (likeButton == null) {
            return;
        }
        showLikeState();
        // A second tap before the post is stored would act on a half-saved state.
        likeButton.setOnClickListener(null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Unlike the flag task, there is no null check here, so feedItem must be non-null.
        feedItem.save();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A listener already present means the card was bound again while saving. That binding's
        // listener is kept rather than replaced with this older one.
        if (likeButton != null && !likeButton.hasOnClickListeners()) {
            likeButton.setOnClickListener(likeListener);
        }
    }

    /**
     * Count (or the plain "Like" label for none), then the colour and heart of liked or not liked.
     * An item without object shows as not liked.
     */
    private void showLikeState() {
        Resources resources = likeButton.getResources();
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        int likeCount = feedItemObject != null ? feedItemObject.getLikesTotalCount() : 0;
        // Examples: a count of 0, or a missing object, gives the plain label. A count of 3 passes
        // 3 twice: once to choose the plural form and once as the format argument.
        if (likeCount <= 0) {
            likeButton.setText(resources.getString(com.pelnenix.bearing.R.string.activity_feed_feed_like));
        } else {
            likeButton.setText(resources.getQuantityString(R.plurals.event_post_like_count, likeCount, likeCount));
        }

        // Both the liked flag and the count come from the same object read above. Text colour,
        // heart drawable and checked state are always set together, so the three never disagree.
        if (feedItemObject != null && feedItemObject.getLikesIncludesYou()) {
            likeButton.setTextColor(resources.getColor(R.color.list_section_header_base));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_active, 0, 0, 0);
            likeButton.setCheckedState(true);
        } else {
            likeButton.setTextColor(resources.getColor(R.color.cc_medium_grey));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_inactive, 0, 0, 0);
            likeButton.setCheckedState(false);
        }
    }
}
