package com.pelnenix.bearing.beacons;

import android.support.v4.widget.SwipeRefreshLayout;

class BeaconRegionsActivity$1 implements SwipeRefreshLayout.OnRefreshListener {
   final BeaconRegionsActivity activity;

   BeaconRegionsActivity$1(BeaconRegionsActivity activity) {
      this.activity = activity;
   }

   /**
    * Pull-to-refresh reloads the region list by restarting loader 0.
    */
   @Override public void onRefresh() {
      activity.getLoaderManager().restartLoader(0, null, activity);
   }
}
