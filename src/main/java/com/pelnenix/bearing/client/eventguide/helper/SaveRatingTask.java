/*
 * In the background, fetches this record's rating or creates one, sets the value, saves it and
 * posts it to the server. Reporting back happens through SaveRatingResultCallback, which is given
 * this task.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Rating;

/**
 * Saves the user's rating of a record ({@link RatingManager}) and sends it to the server; the
 * callback hears when the server has it.
 */
class SaveRatingTask extends AsyncTask<Integer, Void, Rating> {
    private final RatingManager manager;
    /**
     * Package-visible, and reached through the task handed to SaveRatingResultCallback.
     */
    final RatingManager.RatingManagerCallback callback;

    SaveRatingTask(RatingManager manager, RatingManager.RatingManagerCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    protected Rating doInBackground(Integer... values) {
        // Reusing an existing rating keeps one rating per record instead of adding a new one.
        Rating rating = manager.fetchRatingForThis();
        if (rating == null) {
            rating = manager.newRatingForThis();
        }
        // Only the first argument is used, so execute must be given at least one value.
        rating.setRating(values[0]);
        rating.save();
        // The post is started only after the local save.
        rating.postToHub(new SaveRatingResultCallback(this));
        return rating;
    }
}
