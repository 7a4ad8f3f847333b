package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/** Utility class displays a list of the regions associated with the current event */
class BeaconRegionsActivity$2 extends CursorAdapter {
   final BeaconRegionsActivity activity;

   BeaconRegionsActivity$2(BeaconRegionsActivity activity, Context context, Cursor c, int flags) {
      super(context, c, flags);
      this.activity = activity;
   }

   @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
   }

   /**
    * Shows one multi-line entry per region, with the beacon id written as uuid:major:minor, for
    * example "abc:1:2".
    */
   @Override public void bindView(View view, Context context, Cursor cursor) {
      String region = cursor.getString(cursor.getColumnIndex("oid"));
      String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
      String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
      String notify = cursor.getString(cursor.getColumnIndex("notify_when"));
      String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
      // getInt returns 0 for a null column, so a missing major or minor shows as 0 rather than
      // "null".
      Integer major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
      Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
      // Null string columns are appended as the text "null".
      String url = cursor.getString(cursor.getColumnIndex("url"));

      TextView tv = (TextView) view.findViewById(android.R.id.text1);
      tv.setText(name
         + "\n    Region: " + region
         + "\n    Beacon ID: " + uuid + ":" + major + ":" + minor
         + "\n    Start: " + start_at
         + "\n    End: " + end_at
         + "\n    Proximity: " + proximity
         + "\n    Notify: " + notify
         + "\n    URL: " + url);
   }
}
