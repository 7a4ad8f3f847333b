package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Beacon History database structure management and & helper class. This class allows host activities to share data around the more-or-less global
 * history table without having to know anything about the underlying structure or names.
 */
public class BeaconHistoryTable {
   /**
    * The same action string backs both the intent and the filter, so senders and receivers always
    * match.
    */
   private static String CHANGED = "BeaconHistoryChanged";
   private static Intent changedIntent = new Intent(CHANGED);
   private static IntentFilter changedFilter = new IntentFilter(CHANGED);

   /** Register to receive notifications any time beacon information has changed. */
   public static void registerOnChangedReceiver(Context ctx, BroadcastReceiver receiver) {
      // Delivery is local to this process through LocalBroadcastManager; receivers registered here
      // never see system-wide broadcasts.
      LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, changedFilter);
   }

   /** Notify the system something changed in the beacon history, broadcasting to anyone registered for notifications */
   public static void notifyChanged(Context ctx) {
      // Sends the shared intent instance every time; it carries no extras, so receivers can only
      // tell that something changed, not what.
      LocalBroadcastManager.getInstance(ctx).sendBroadcast(changedIntent);
   }

   /** Create the contained table structure */
   public static void onCreate(SQLiteDatabase db) {
      // The parameter is declared as SQLiteDatabase, so this test is false for any non-null db and
      // the instrumented branch runs.
      if(!(db instanceof SQLiteDatabase)){
         db.execSQL("create table history(" +
            "_id integer primary key autoincrement, " +
            "region string unique, " +
            "entered long, " +
            "exited long, " +
            "notified long, " +
            "event_oid varchar(255));");
      }else{
         SQLiteInstrumentation.execSQL(db,
                 "create table history(" +
                         "_id integer primary key autoincrement, " +
                         "region string unique, " +
                         "entered long, " +
                         "exited long, " +
                         "notified long, " +
                         "event_oid varchar(255));");
      }
   }

   /**
    * Any version change drops the table and recreates it, so all stored history is lost on
    * upgrade.
    */
   public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w(BeaconHistoryTable.class.getSimpleName(),
         "erasing history table during upgrade from version " + oldVersion + " to " + newVersion);

      if(!(db instanceof SQLiteDatabase)){
         db.execSQL("DROP TABLE IF EXISTS history");
      }else{
         SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS history");
      }
      // Must run after the drop, otherwise creating an existing table fails.
      onCreate(db);
   }
}
