package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Beacon monitoring database. This database holds the historical region data, managed through
 * {@link BeaconHistoryTable}.
 *
 * @see BeaconHistoryTable
 */
public class BeaconsDatabase extends SQLiteOpenHelper {

   public BeaconsDatabase(Context ctx) {
      // Schema version 1; raising it triggers onUpgrade, which erases the history table.
      super(ctx, "beacons.db", null, 1);
   }

   @Override public void onCreate(SQLiteDatabase database) {
      BeaconHistoryTable.onCreate(database);
   }

   @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      BeaconHistoryTable.onUpgrade(database, oldVersion, newVersion);
   }
}
