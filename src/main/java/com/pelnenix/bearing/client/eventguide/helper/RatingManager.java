/*
 * Ties a user rating to one record identified by a table name and an oid. Reads go through
 * Rating's lookup by that pair on the calling thread. Saving hands the value to a SaveRatingTask
 * on the shared thread-pool executor, which reports back through RatingManagerCallback.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Rating;

public class RatingManager {

    String _tableName;
    String _oid;

    public RatingManager(String theTableName, String theOid) {
        _tableName = theTableName;
        _oid = theOid;
    }

    public void saveRating(int theRatingValue, final RatingManagerCallback theCallback) {

        // A rating of 0 is ignored: no task runs and the callback is never invoked.
        if (theRatingValue != 0) {
            AsyncTask<Integer, Void, Rating> task = new SaveRatingTask(this, theCallback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theRatingValue);
        }
    }

    public boolean hasRating() {
        return fetchRatingForThis() != null;
    }

    public int getRating() {
        // -1 means no stored rating. The lookup runs twice here, once inside hasRating and again
        // to read the value.
        return hasRating() ? fetchRatingForThis().getRating() : -1;

    }


    protected Rating fetchRatingForThis() {
        return Rating.findRatingWithTableNameAndEntityOid(_tableName, _oid);
    }

    protected Rating newRatingForThis() {
        return Rating.createRatingWithTableNameAndEntityOid(_tableName, _oid);
    }

    public interface RatingManagerCallback {
        void onFinishSendingUserRating();
    }
}
