/*
 * Saves the post in the background, then updates the flag button on the main thread. The holder
 * check compares references, so the button changes only while the card is still bound to this
 * exact FeedItem instance. An equal copy of the same post counts as a different post.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.FeedItem;

/**
 * Stores a post whose flag the user has just toggled, off the main thread, then shows the new
 * state on the card's flag button if the card still shows that post.
 */
class FlagSaveTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held only for the post-execute check and the button update; nothing is written into it.
     */
    private final ActivityFeedViewHolder holder;
    private final FeedItem feedItem;

    FlagSaveTask(ActivityFeedViewHolder holder, FeedItem feedItem) {
        this.holder = holder;
        this.feedItem = feedItem;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null item skips the save, but onPostExecute still runs its check.
        if (feedItem != null) {
            feedItem.save();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The card may have been recycled for another post meanwhile.
        if (holder.getValuesModel() != null && holder.getValuesModel().getFeedItem() == feedItem
                && holder.flagButtonHandler != null) {
            holder.flagButtonHandler.updateFlagButton(feedItem);
        }
    }
}
