package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the history list whenever the history table broadcasts a change.
 */
class BeaconHistoryActivity$2 extends BroadcastReceiver {
   final BeaconHistoryActivity activity;

   BeaconHistoryActivity$2(BeaconHistoryActivity activity) {
      this.activity = activity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      // Skips reloading once the activity is finishing, since restarting a loader on a closing
      // activity would do work nobody sees.
      if (!activity.isFinishing())
         activity.getLoaderManager().restartLoader(0, null, activity);
   }
}
