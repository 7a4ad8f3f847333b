package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * Implementation class allows rendering a set of beacon history data into a listview.
 */
class BeaconHistoryActivity$1 extends CursorAdapter {
   final BeaconHistoryActivity activity;

   BeaconHistoryActivity$1(BeaconHistoryActivity activity, Context context, Cursor c, int flags) {
      super(context, c, flags);
      this.activity = activity;
   }

   @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
   }

   /**
    * Builds one line per row as "Region <region>" plus an entered, exited and notified part for
    * each timestamp column that is not null; a region with no timestamps shows only its name.
    */
   @Override public void bindView(View view, Context context, Cursor cursor) {
      StringBuilder sb = new StringBuilder();

      sb.append("Region " + cursor.getString(cursor.getColumnIndex("region")));

      if (!cursor.isNull(cursor.getColumnIndex("entered")))
         sb.append(" entered " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("entered"))));
      if (!cursor.isNull(cursor.getColumnIndex("exited")))
         sb.append(" exited " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("exited"))));
      if (!cursor.isNull(cursor.getColumnIndex("notified")))
         sb.append(" notified " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("notified"))));

      TextView tv = (TextView) view.findViewById(android.R.id.text1);

      tv.setText(sb.toString());
   }
}
