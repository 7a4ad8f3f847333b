/*
 * Runs a background service that watches Bluetooth beacon regions for the active event's beacon
 * triggers and posts a notification the first time the device comes close enough to one.
 * onStartCommand loads and rechecks the event, registers content observers and connects the beacon
 * manager; programRegions then reads the trigger rows, keeps those inside their time window that
 * have not yet notified, starts monitoring them and sets an alarm for the next window boundary. A
 * region entry is handed to ProximityMonitor, which ranges in timed on/off cycles until a beacon
 * is within the trigger's required proximity; onRegionProximityReached then posts a web, detail or
 * message notification. A local history table records entered, exited and notified times per
 * region, and any region with a notified time is skipped from then on.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Started only through the static startService helpers; binding is refused, and onStartCommand
 * returns START_NOT_STICKY, so the system does not restart it by itself after killing it.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private BeaconManager beaconManager;
    /**
     * Local history database with rows keyed by region identifier; regionHasTriggered reads it,
     * markRegion writes it and clearUnboundHistories prunes it.
     */
    private BeaconsDatabase bdb;
    /**
     * Replaced on every onStartCommand from the intent extra (null when the extra is absent) and
     * refreshed from storage by checkEvent; while null, programRegions does nothing.
     */
    private Event event;
    /**
     * Built once in onCreate and re-registered on each start, both on the events URI and on the
     * event's beacon_triggers URI.
     */
    private ContentObserver observer;
    /**
     * Set by ACTION_BATTERY_LOW and cleared by ACTION_BATTERY_OKAY; while true, programRegions
     * returns without starting any monitoring.
     */
    private boolean isLowBattery;
    /**
     * Created lazily by the first registerServiceStartedReceiver call and reused after that;
     * onDestroy unregisters it from both places it is registered.
     */
    private BroadcastReceiver broadcastReceiver;
    private ProximityMonitor proximityMonitor;
    /**
     * Every region whose startMonitoring call succeeded; clearRegions stops each one and empties
     * the list, so a region monitored without being added here would not be stopped by it.
     */
    private List<Region> monitoredRegions = new ArrayList<Region>();

    /**
     * Same as the three-argument form with no event; the started service then takes the no-event
     * path in onStartCommand and clears its regions.
     */
    public static void startService(Context context, String reason) {
        startService(context, reason, null);
    }

    public static void startService(Context context, String reason, Event event) {
        // Both the "beacon_triggers" feature flag and a default Bluetooth adapter are required;
        // otherwise the call does nothing and no intent is sent.
        if (ApplicationSettings.isFeatureEnabled("beacon_triggers") && BluetoothAdapter.getDefaultAdapter() != null) {
            Intent intent = new Intent(context, BeaconMonitoringService.class);
            // The reason string is only written to the log in onStartCommand; it does not change
            // behaviour.
            intent.putExtra("reason", reason);

            if (event != null) {
                intent.putExtra("com.pelnenix.activeEvent", event);
            }

            context.startService(intent);
        }
    }

    private static boolean hasLocationPermissions() {
        // Runtime permissions exist only above API 22, so on Lollipop MR1 and earlier this is
        // always true; later versions need a granted coarse location permission.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ApplicationDelegate.getContext().
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service has no binder; callers reach it only through start intents and broadcasts.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {
        // Only builds collaborators and listeners; nothing is connected, registered or monitored
        // until onStartCommand runs.
        bdb = new BeaconsDatabase(BeaconMonitoringService.this);
        beaconManager = new BeaconManager(this);
        proximityMonitor = new ProximityMonitor();

        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                // Entry is recorded before the triggered check, so history gets an entered time
                // even for regions that have already notified.
                markRegion(region, "entered");
                CCLogger.log(TAG, "onEnteredRegion", region.toString());

                // Regions that already have a notified time are ignored. Otherwise, if a beacon in
                // the entry list is already close enough, the notification fires at once; if not,
                // the region joins ProximityMonitor and the ranging cycle starts, where start is a
                // no-op when a cycle is already running.
                if (!regionHasTriggered(region)) {
                    try {
                        if (proximityMonitor.proximityInsideRange(region, beacons)) {
                            onRegionProximityReached(region);
                        } else {
                            proximityMonitor.addRegion(region).start();
                        }
                    } catch (BeaconMonitorException ex) {
                        // Thrown when the database is missing or closed, when no trigger row
                        // exists, or when its proximity text is not recognised; the region is then
                        // neither notified nor ranged.
                        CCLogger.error(TAG, "onEnteredRegion: ", ex.getMessage());
                    }
                }
            }

            @Override
            public void onExitedRegion(Region region) {
                // Exits are recorded only with location permission; removeRegion drops the
                // region's proximity filter and stops ranging it.
                if (hasLocationPermissions()) {
                    markRegion(region, "exited");
                    proximityMonitor.removeRegion(region);
                }
            }
        });
        beaconManager.setErrorListener(new BeaconManager.ErrorListener() {
            @Override
            public void onError(Integer errorCode) {
                // Errors from the beacon manager are only logged; monitoring state is left as it
                // is.
                CCLogger.error(TAG, "beaconManager returned error code " + errorCode);
            }
        });

        // new Handler() binds to the looper of the thread running onCreate, which for a service is
        // the main thread, so onChange runs there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {

                if (hasLocationPermissions()) {
                    CCLogger.log(TAG, "onChange " + uri + ", self " + selfChange);

                    super.onChange(selfChange);

                    // Exact URI equality: only a notification for the events URI itself takes this
                    // branch, while descendant URIs and the beacon_triggers URI fall through to
                    // the else branch.
                    if (AppContentProvider.getEventsUri().equals(uri)) {
                        CCLogger.log(TAG, "clearing regions since event deleted at " + uri);
                        // Stops all regions, deletes history rows for events no longer downloaded,
                        // then reloads the event; regions are not reprogrammed on this path.
                        clearRegions();
                        clearUnboundHistories();

                        checkEvent();
                    } else {
                        // Reprogramming needs a selected event and the promptedBluetooth event
                        // setting equal to the string "true"; otherwise the trigger change is
                        // ignored.
                        if (Event.getSelectedEvent() != null && "true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
                            CCLogger.log(TAG, "reprogramming regions since beacon triggers have changed");
                            clearRegions();
                            programRegions();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Teardown runs in order: observer, receivers, monitored regions, ranging cycle, beacon
        // manager connection, and finally the history database.
        getContentResolver().unregisterContentObserver(observer);

        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            // The receiver was registered both with the local broadcast manager and with this
            // context, so both registrations are removed.
            unregisterReceiver(broadcastReceiver);
        }

        clearRegions();
        proximityMonitor.stop();
        beaconManager.disconnect();
        bdb.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Without location permission a start leaves everything as it was, including any regions
        // already monitored, and only returns START_NOT_STICKY.
        if (hasLocationPermissions()) {
            // Announcing the start lets the same service in another application, whose application
            // oid differs, stop itself; this instance ignores its own announcement because the oid
            // matches.
            broadcastServiceStarted();
            registerServiceStartedReceiver();

            if (intent != null && intent.hasExtra("com.pelnenix.activeEvent")) {
                // A start without the extra resets event to null, which leads to the
                // region-clearing branch below.
                event = intent.getParcelableExtra("com.pelnenix.activeEvent");
            } else {
                event = null;
            }

            String reason = intent != null ? intent.getStringExtra("reason") : null;
            CCLogger.log(TAG, "onStartCommand event id " + event + " because " + reason + ": " + event);

            // Unregistering first keeps repeated starts from stacking several registrations of the
            // same observer.
            getContentResolver().unregisterContentObserver(observer);
            getContentResolver().registerContentObserver(AppContentProvider.getEventsUri(), true, observer);

            // checkEvent reloads the event by oid and also requires it to be downloaded; a missing
            // or not yet downloaded event clears regions instead of connecting.
            if (event != null && checkEvent()) {
                getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(event, "beacon_triggers").build(), true, observer);

                // connect is asynchronous; regions are programmed only once the beacon service is
                // ready.
                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        // Clearing first keeps regions from an earlier start from being monitored
                        // twice.
                        clearRegions();

                        // enabledForEvent further requires BLE hardware, the event's
                        // beacon-trigger feature, and the current time within the event window
                        // widened by one day.
                        if (enabledForEvent(BeaconMonitoringService.this, event)) {
                            programRegions();
                        } else {
                            CCLogger.warn(TAG, "could not start beacon monitoring for event.  event=" + event);
                        }
                    }
                });
            } else {
                CCLogger.error(TAG, "no selected event, clearing regions");
                clearRegions();
            }
        }

        // START_NOT_STICKY: after the process is killed, the service comes back only through a new
        // start, for example from the alarm set in programRegions.
        return START_NOT_STICKY;
    }

    private void broadcastServiceStarted() {
        // The broadcast carries this application's oid so listeners can tell their own
        // announcement from another app's.
        Intent intent = new Intent("com.pelnenix.beacon.SERVICE_STARTED");
        intent.putExtra("com.pelnenix.beacon.appOid", getString(R.string.cc_application_oid));
        sendBroadcast(intent);
    }

    private void registerServiceStartedReceiver() {
        // The receiver handles four actions: another app's service start, background timeout,
        // battery low and battery okay.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.pelnenix.beacon.SERVICE_STARTED")) {
                        String oid = intent.getStringExtra("com.pelnenix.beacon.appOid");

                        // An announcement with a different oid means another application's service
                        // has started, so this one stops itself.
                        if (!getString(R.string.cc_application_oid).equals(oid)) {
                            CCLogger.log(TAG, "registerServiceStartedReceiver", intent.toString());
                            stopSelf();
                        }
                    } else if (intent.getAction().equals("com.pelnenix.backgroundTimeoutReached")) {
                        // Unlike low battery, no flag is set here, so any later programRegions
                        // call from an alarm, the observer or a new start resumes monitoring.
                        clearRegions();
                        proximityMonitor.stop();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                        CCLogger.warn(TAG, "registerServiceStartedReceiver", "Battery Low.  Beacon monitoring will now stop.");
                        // Setting the flag before clearing makes programRegions refuse to restart
                        // monitoring until ACTION_BATTERY_OKAY arrives.
                        isLowBattery = true;
                        //Stop beacon monitoring.
                        clearRegions();
                        proximityMonitor.stop();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                        isLowBattery = false;
                        // Monitoring resumes at once; programRegions does nothing if no event is
                        // loaded.
                        programRegions();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter("com.pelnenix.beacon.SERVICE_STARTED");
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction("com.pelnenix.backgroundTimeoutReached");

        // The same filter is registered locally, for in-app broadcasts, and with the context,
        // which receives system broadcasts such as the battery actions and the start announcements
        // sent by sendBroadcast.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public boolean stopService(Intent name) {
        boolean result;

        // Regions are cleared only when super.stopService reports that a running service was
        // stopped.
        if (super.stopService(name)) {
            clearRegions();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private void clearRegions() {
        try {
            // A RemoteException ends the loop at the failing region; the list is emptied in either
            // case.
            for (Region region : monitoredRegions) {
                CCLogger.verbose(TAG, "clearRegions", "stop monitoring " + region);
                beaconManager.stopMonitoring(region);
            }
        } catch (RemoteException ex) {
            CCLogger.error(TAG, "error clearing monitored regions: " + ex.getMessage());
        }

        monitoredRegions.clear();
    }

    /**
     * Replaces event with the stored copy, which may be null. It returns true only when that copy
     * exists and is marked downloaded, and false when event was null to begin with.
     */
    private boolean checkEvent() {
        boolean result = false;

        if (event != null) {
            event = SyncObject.findFirstByOid(Event.class, event.getOid());
            result = event != null && event.isDownloaded();
        }

        return result;
    }

    /**
     * Counts history rows for the region identifier that have a non-null notified time; for
     * example, a region with one entered-only row and no notified row gives zero and returns
     * false.
     */
    private boolean regionHasTriggered(Region region) {
        Cursor c = null;

        try {
            SQLiteDatabase db = bdb.getReadableDatabase();
            String[] args = {region.getIdentifier()};
            // Both branches run the same query; the SQLiteInstrumentation call wraps it for
            // monitoring.
            c = !(db instanceof SQLiteDatabase) ? db.query("history", null, "region=? AND notified IS NOT NULL", args, null, null, null, null) :
                    SQLiteInstrumentation.query(db, "history", null, "region=? AND notified IS NOT NULL", args, null, null, null, null);
            int timesNotified = c.getCount();
            return timesNotified > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes history rows whose event_oid is not among the downloaded events. With no downloaded
     * events the where clause "1" matches and removes every row.
     */
    void clearUnboundHistories() {
        String[] oids = getDownloadedEventOids();
        SQLiteDatabase db = bdb.getWritableDatabase();

        if (oids.length == 0) {
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("history", "1", null);
            } else {
                SQLiteInstrumentation.delete(db, "history", "1", null);
            }
        } else {
            // The oids are bound as the arguments of the generated placeholders, one placeholder
            // per oid.
            String where = getDeleteWhereClause(oids.length);
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("history", where, oids);
            } else {
                SQLiteInstrumentation.delete(db, "history", where, oids);
            }
        }
    }

    /**
     * Builds a NOT IN clause with one placeholder per argument. For size 3 the loop gives
     * "event_oid not in (?,?,?," and the closing step turns ",)" into ")", giving "event_oid not
     * in (?,?,?)"; a size of zero or less returns an empty string.
     */
    String getDeleteWhereClause(int size) {
        StringBuilder where = new StringBuilder();
        if (size > 0) where.append("event_oid not in (");
        for (int i = 0; i < size; i++) {
            where.append("?,");
        }
        if (size > 0) {
            where.append(")");
            return where.toString().replace(",)", ")");
        }
        return where.toString();
    }

    String[] getDownloadedEventOids() {
        Cursor cursor = null;

        try {
            DatabaseQueryHelper dbHelper = new DatabaseQueryHelper();
            // Matches rows whose is_downloaded is stored as either "t" or "1".
            cursor = dbHelper.query(DBContext.DBContextType.APP, "events", new String[]{"oid"}, "is_downloaded in (?, ?)", new String[]{"t", "1"}, null, null, null);
            ArrayList<String> eventOids = new ArrayList<String>();

            // A null cursor or an empty result gives an empty array, which clearUnboundHistories
            // treats as delete-all.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String oid = cursor.getString(cursor.getColumnIndex("oid"));
                    eventOids.add(oid);
                } while (cursor.moveToNext());
            }

            return eventOids.toArray(new String[eventOids.size()]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Starts monitoring for the triggers that pass every filter and sets one alarm for the next
     * window boundary. It does not stop regions already monitored, so callers clear them first
     * where needed.
     */
    private void programRegions() {
        if (event == null) {
            return;
        }

        if (isLowBattery) {
            CCLogger.warn(TAG, "programRegions", "skipping due to low battery conditions.");
            return;
        }

        // Trigger rows come from the shared StorageManager database, not from the local history
        // database; a null database skips programming silently.
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

        if (db != null) {
            // Aliases rowid as _id and also selects all columns.
            String[] projection = {"rowid _id", "*"};
            Cursor cursor = !((Object) db instanceof SQLiteDatabase) ? db.query("beacon_triggers", projection, null, null, null, null, null) :
                    SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers", projection, null, null, null, null, null);

            if (cursor != null) {
                long currentTimeMillis = System.currentTimeMillis();
                long nextEventMillis = Long.MAX_VALUE;
                // Read once per pass; while backgrounded, only triggers whose notify_when is
                // "always" are considered.
                boolean isBackgrounded = !ApplicationDelegate.isForegrounded();

                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String notifyWhen = cursor.getString(cursor.getColumnIndex("notify_when"));

                    if (isBackgrounded && !"always".equals(notifyWhen)) {
                        CCLogger.log(TAG, "skipping " + name + " while backgrounded");
                        continue;
                    }

                    String startAt = cursor.getString(cursor.getColumnIndex("start_at"));
                    String endAt = cursor.getString(cursor.getColumnIndex("end_at"));

                    // Windows are checked in the event's time zone. For a trigger outside its
                    // window, only a start that is still in the future counts toward the next wake
                    // time; a window that has already ended is dropped.
                    if (!SyncDateHelper.isTimeWithinWindow(currentTimeMillis, startAt, endAt, TimeZone.getTimeZone(event.getTimeZone()))) {
                        CCLogger.log(TAG, "skipping " + name + ", starts " + startAt + ", ends " + endAt);
                        long startDate = SyncDateHelper.getDate(startAt, TimeZone.getTimeZone(event.getTimeZone())).getTime();
                        if (startDate > currentTimeMillis) {
                            nextEventMillis = Math.min(nextEventMillis, startDate);
                        }
                        continue;
                    }

                    // Active triggers contribute their end time, so the alarm also fires when the
                    // first active window closes. For example, with now at 10:00, trigger A active
                    // until 12:00 and trigger B starting at 11:00, nextEventMillis ends up as
                    // 11:00.
                    long windowEndMillis = SyncDateHelper.getDate(endAt, TimeZone.getTimeZone(event.getTimeZone())).getTime();
                    nextEventMillis = Math.min(nextEventMillis, windowEndMillis);

                    String oid = cursor.getString(cursor.getColumnIndex("oid"));
                    String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
                    Integer major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
                    Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
                    // The region identifier is the trigger oid, which links region callbacks to
                    // beacon_triggers rows and to history rows.
                    Region target = new Region(oid, uuid, major, minor);

                    // Triggers that have already notified are never monitored again.
                    if (regionHasTriggered(target)) {
                        CCLogger.log(TAG, "skipping " + name + " because it has been triggered. ");
                        continue;
                    }

                    CCLogger.log(TAG, "start monitoring " + name + " from " + startAt + " to " + endAt + ": " + target);

                    try {
                        beaconManager.startMonitoring(target);
                        // Added only after startMonitoring succeeds, so clearRegions stops only
                        // regions that were started.
                        monitoredRegions.add(target);
                    } catch (RemoteException ex) {
                        CCLogger.error(TAG, "error programming " + name + ": " + target + ": " + ex.getMessage());
                    }
                }

                cursor.close();

                // Long.MAX_VALUE means no future boundary was found, so no alarm is set.
                if (nextEventMillis < Long.MAX_VALUE) {
                    CCLogger.log(TAG, "scheduling reprogramming for " + DateFormat.getDateTimeInstance().format(nextEventMillis));
                    AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                    Intent intent = new Intent(this, BeaconMonitoringService.class);
                    intent.putExtra("reason", "scheduled");
                    // The same request code and intent each time give an equal PendingIntent, so
                    // alarm.set replaces any earlier alarm instead of adding another.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                    alarm.set(AlarmManager.RTC_WAKEUP, nextEventMillis, pendingIntent);
                }
            }
        }
    }

    /**
     * Returns true once the trigger row is found, the notification is dispatched and the region is
     * marked notified. It returns false on a null database, a null cursor, no matching row or a
     * DatabaseException, in which case ProximityMonitor keeps ranging the region.
     */
    boolean onRegionProximityReached(Region region) {
        CCLogger.log(TAG, "onRegionProximityReached", region.toString());

        Cursor cursor = null;
        try {
            SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

            if (db == null) {
                return false;
            }

            String[] projection = {"rowid _id", "*"};
            String selection = "oid=?";
            String[] selectionArgs = {region.getIdentifier()};
            cursor = !((Object) db instanceof SQLiteDatabase) ? db.query("beacon_triggers", projection, selection, selectionArgs, null, null, null) :
                    SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers", projection, selection, selectionArgs, null, null, null);

            if (cursor == null) {
                return false;
            }

            if (cursor.getCount() == 0) {
                CCLogger.error(TAG, "onRegionProximityReached", "no region " + region.getIdentifier() + " in beacon_triggers");
                return false;
            }

            // Only the first matching row is used.
            cursor.moveToNext();

            // The trigger's pk is the notification id under a fixed tag, so a repeated
            // notification for the same trigger replaces the earlier one.
            int id = cursor.getInt(cursor.getColumnIndex("pk"));
            Uri url = Uri.parse(cursor.getString(cursor.getColumnIndex("url")));
            // Analytics are logged before dispatch and regardless of URL type.
            logBeaconEvent(cursor, url);

            if ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) {
                notifyWeb(url, id);
            } else if ("nx".equals(url.getScheme()) && "detail".equals(url.getAuthority())) {
                notifyDetail(url, id);
            } else if ("nx".equals(url.getScheme()) && "beaconNotification".equals(url.getAuthority())) {
                notifyMessage(url, id);
            }

            // From here on regionHasTriggered returns true, so entry callbacks and programRegions
            // skip this region.
            markRegion(region, "notified");

            try {
                beaconManager.stopMonitoring(region);
            } catch (RemoteException ex) {
                CCLogger.error(TAG, "failed to stop monitoring region=" + region);
            }
            return true;
        } catch (DatabaseException ex) {
            CCLogger.error(TAG, "error handling " + region + ": " + ex.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the current time into the given column for the region and event. If the insert is
     * rejected, insertWithOnConflict returns -1 and the rows for that region are updated instead,
     * so other time columns already in those rows stay as they were.
     */
    void markRegion(Region region, String column) {
        ContentValues values = new ContentValues();
        values.put("region", region.getIdentifier());
        // Needs event to be set, because its oid is stored with every history row.
        values.put("event_oid", event.getOid());
        values.put(column, System.currentTimeMillis());

        SQLiteDatabase db = bdb.getWritableDatabase();
        long rowId = !(db instanceof SQLiteDatabase) ?
                db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE) :
                SQLiteInstrumentation.insertWithOnConflict(db, "history", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (rowId == -1) {
            db = bdb.getWritableDatabase();
            String[] selectionArgs = {region.getIdentifier()};
            if (!(db instanceof SQLiteDatabase)) {
                db.update("history", values, "region=?", selectionArgs);
            } else {
                SQLiteInstrumentation.update(db, "history", values, "region=?", selectionArgs);
            }
        }

        // Lets observers of the history table refresh.
        BeaconHistoryTable.notifyChanged(this);
    }

    void logBeaconEvent(Cursor cursor, Uri url) {
        // Nothing is logged when no event is loaded.
        if (event != null) {
            String recordOid = cursor.getString(cursor.getColumnIndex("oid"));
            // The analytics type comes from the trigger URL through BeaconTrigger.Type.
            String value = BeaconTrigger.Type.typeForUri(url).getValue();
            logBeaconEvent(recordOid, value, event);
        }
    }

    void logBeaconEvent(String recordOid, String value, Event event) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.TYPE, value);
        // Both the trigger type and the trigger oid go with the event into the analytics intent.
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, recordOid);

        AnalyticsEngine.sendIntent(6,
                TrackedActionType.EVENT_BEACON_TRIGGERED, parameterMap, event);
    }

    void notifyWeb(Uri url, int id) {
        // click-thru opens the URL in a browser
        String message = "Tap for more info.";
        // The content text is the whole URL in bold, tapping opens it with ACTION_VIEW, and the
        // notification is dismissed when tapped.
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
        SpannableString urlst = new SpannableString(url.toString());

        builder.setSmallIcon(com.pelnenix.appRlu4oSX2JZ.R.drawable.beacon_notification);
        // The bold span covers the full URL string.
        urlst.setSpan(new StyleSpan(Typeface.BOLD), 0, url.toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        builder.setContentText(urlst);
        builder.setTicker(message);
        builder.setSubText(message);
        builder.setAutoCancel(true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(url), 0);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        manager.notify("com.pelnenix.beacon.notification", id, builder.build());
    }

    void notifyDetail(Uri url, int id) {
        // The entity to show is named by the tableName and oid query parameters of the trigger
        // URL.
        String tableName = url.getQueryParameter("tableName");
        String oid = url.getQueryParameter("oid");
        Class<? extends SyncObject> entityClass = EntityMetadata.modelClassForTableName(tableName);
        SyncObject entity = SyncObject.findFirstByOid(entityClass, oid);

        // A missing entity posts no notification, but the caller still marks the region notified.
        if (entity == null) {
            CCLogger.error(TAG, "cannot find " + tableName + ":" + oid);
            return;
        }

        // Organizations keep their display name in organization_name; every other table uses name.
        String url_target = "organizations".equals(tableName) ? "organization_name" : "name";
        String name = entity.getAsString(url_target);
        Uri uri = null;

        if (event != null) {
            // Without an event the navigation URI stays null, so the tap broadcast carries no
            // data.
            uri = GlobalNavigationReceiver.generateGlobalNavigationUri(url, event.getOid());
        }

        String message;

        // Organizations and activities get their own prompts; every other table gets the generic
        // tap-to-view text.
        if ("organizations".equals(tableName)) {
            message = "Check us out!";
        } else if ("activities".equals(tableName)) {
            message = getString(R.string.beacon_here_visit_page);
        } else {
            message = getString(R.string.beacon_tap_to_view_page);
        }

        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
        builder.setSmallIcon(com.pelnenix.appRlu4oSX2JZ.R.drawable.beacon_notification);
        builder.setTicker(message);
        builder.setSubText(message);

        SpannableString boldText = new SpannableString(name == null ? "" : name);
        // A null name becomes an empty string with a zero-length span.
        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, name == null ? 0 : name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setContentText(boldText);
        builder.setAutoCancel(true);

        // The tap sends a broadcast with the navigation URI rather than starting an activity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_VIEW).setData(uri), 0);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        manager.notify("com.pelnenix.beacon.notification", id, builder.build());
    }

    void notifyMessage(Uri url, int id) {
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);

        builder.setSmallIcon(com.pelnenix.appRlu4oSX2JZ.R.drawable.beacon_notification);
        // The "message" query parameter is used as ticker, content text and expanded text alike.
        builder.setTicker(url.getQueryParameter("message"));
        builder.setContentText(url.getQueryParameter("message"));

        NotificationHelper.buildBigNotification(event, builder, url.getQueryParameter("message"), null);
        builder.setAutoCancel(true);

        // The tap intent has no action and is limited to this package; FLAG_IMMUTABLE is applied
        // only on API 23 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent().setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        manager.notify("com.pelnenix.beacon.notification", id, builder.build());
    }

    /**
     * Signals that a region's trigger or its proximity setting could not be read; handled in
     * onEnteredRegion and addRegion.
     */
    class BeaconMonitorException extends Exception {
        public BeaconMonitorException(String detailMessage) {
            super(detailMessage);
        }

        public BeaconMonitorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Ranges active regions in cycles driven by one Handler: 9 seconds on and 9 off in the
     * foreground, 4 on and 26 off in the background. isPaused is true whenever no cycle is
     * scheduled.
     */
    class ProximityMonitor {
        private final long SCAN_DURATION = TimeUnit.SECONDS.toMillis(9);
        private final long WAIT_PERIOD = TimeUnit.SECONDS.toMillis(9);
        private final long SCAN_DURATION_BACKGROUND = TimeUnit.SECONDS.toMillis(4);
        private final long WAIT_PERIOD_BACKGROUND = TimeUnit.SECONDS.toMillis(26);

        /**
         * Built once by getListener and shared by every ranged region.
         */
        private BeaconManager.RangingListener listener;
        private final List<Region> activeRegions = new ArrayList<Region>();
        /**
         * The required proximity for each active region, keyed by region identifier.
         */
        private final Map<String, Utils.Proximity> proximityFilters = new HashMap<String, Utils.Proximity>();
        private Handler handler = new Handler();
        boolean isPaused = true;

        protected BeaconManager.RangingListener getListener() {
            if (listener == null) {
                listener = new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
                        if (beacons == null || region == null){
                            return;
                        }

                        CCLogger.log(TAG, String.format("onBeaconsDiscovered: encountered %s beacons while ranging for %s beacons.",
                                beacons.size(), activeRegions.size()));
                        // A region without a filter, for example one whose trigger lookup failed
                        // in addRegion, is dropped and no longer ranged.
                        Utils.Proximity regionProximity = proximityFilters.get(region.getIdentifier());

                        if (regionProximity != null) {
                            for (Beacon beacon : beacons) {
                                Utils.Proximity beaconProximity = Utils.computeProximity(beacon);
                                CCLogger.verbose(TAG, "onBeaconsDiscovered: ", "beacon=" + String.valueOf(beacon) + " proximity=" + String.valueOf(beaconProximity));

                                // The first beacon with UNKNOWN proximity ends processing of the
                                // whole batch.
                                if (Utils.Proximity.UNKNOWN == beaconProximity) {
                                    return;
                                }

                                // Checks the beacon against the trigger's required proximity; for
                                // example, a required NEAR (2) and a measured IMMEDIATE (3) give 2
                                // <= 3, which counts as inside.
                                if (proximityInsideRange(regionProximity, beaconProximity)) {
                                    // The region is removed only when the notification succeeded;
                                    // otherwise it stays and is ranged again in the next cycle.
                                    if (onRegionProximityReached(region)) {
                                        removeRegion(region);
                                    }
                                    return;
                                }
                            }
                        } else {
                            removeRegion(region);
                        }
                    }
                };
            }

            return listener;
        }

        /**
         * Used at region entry: true as soon as any beacon in the list is close enough; an empty
         * list returns false.
         */
        public boolean proximityInsideRange(Region region, List<Beacon> beacons) throws BeaconMonitorException {
            Utils.Proximity regionProximity = getProximityForRegion(region);

            // Unrecognised stored proximity text maps to UNKNOWN, and that case is thrown here
            // instead of being compared.
            if (regionProximity == Utils.Proximity.UNKNOWN) {
                throw new BeaconMonitorException("region format undefined. region=" + String.valueOf(region));
            }

            for (Beacon beacon : beacons) {
                if (proximityInsideRange(regionProximity, Utils.computeProximity(beacon))) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads the proximity column of the trigger row whose oid equals the region identifier and
         * converts it.
         */
        Utils.Proximity getProximityForRegion(Region region) throws BeaconMonitorException {
            SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

            if (db == null || !db.isOpen()) {
                throw new BeaconMonitorException("db null generating proximity for region");
            }

            Cursor c = null;

            try {
                String[] projection = {"proximity"};
                String selection = "oid = ?";
                String[] selectionArgs = {region.getIdentifier()};
                c = !((Object) db instanceof SQLiteDatabase) ? db.query("beacon_triggers", projection, selection, selectionArgs, null, null, null, null) :
                        SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers", projection, selection, selectionArgs, null, null, null, null);

                if (c == null || c.getCount() == 0) {
                    throw new BeaconMonitorException("trigger unknown for region=" + String.valueOf(region));
                }

                c.moveToFirst();

                String rawProximity = c.getString(c.getColumnIndex("proximity"));

                return rawProximityToBeaconProximity(rawProximity);
            } catch (IllegalArgumentException ex) {
                CCLogger.error(TAG, "getProximityForRegion", "failed to turn db entry into Proximity.", ex);
                throw new BeaconMonitorException("failed to bind trigger to proximity", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * A higher value means closer. It returns true when the measured value is at least the
         * required one: a required FAR (1) with a measured NEAR (2) passes, and a required
         * IMMEDIATE (3) with NEAR (2) fails.
         */
        boolean proximityInsideRange(Utils.Proximity checkProximity, Utils.Proximity actualProximity) {
            int checkValue = valueForProximity(checkProximity);
            int actualValue = valueForProximity(actualProximity);

            return checkValue <= actualValue;
        }

        private int valueForProximity(Utils.Proximity proximity) {
            switch (proximity) {
                case IMMEDIATE:
                    return 3;
                case NEAR:
                    return 2;
                case FAR:
                    return 1;
                case UNKNOWN:
                default:
                    return 0;
            }
        }

        /**
         * Maps stored text to proximity: "near" to IMMEDIATE, "moderate" to NEAR, "far" to FAR;
         * null or any other text gives UNKNOWN.
         */
        Utils.Proximity rawProximityToBeaconProximity(String rawProximity) {
            if (rawProximity != null) {
                if ("near".equals(rawProximity)) {
                    return Utils.Proximity.IMMEDIATE;
                } else if ("moderate".equals(rawProximity)) {
                    return Utils.Proximity.NEAR;
                } else if ("far".equals(rawProximity)) {
                    return Utils.Proximity.FAR;
                }
            }

            return Utils.Proximity.UNKNOWN;
        }

        private void startRanging(Region region) {
            // The listener is set on every call, but getListener always returns the same instance.
            beaconManager.setRangingListener(getListener());
            try {
                beaconManager.startRanging(region);
            } catch (RemoteException ex) {
                CCLogger.error(TAG, "startRanging", "encountered exception while attempting to range", ex);
            }
        }

        private void stopRanging(Region region) {
            if (region == null) {
                return;
            }

            try {
                beaconManager.stopRanging(region);
            } catch (RemoteException ex) {
                CCLogger.error(TAG, "stopRanging", "encountered exception while attempting to range", ex);
            }
        }

        public ProximityMonitor addRegion(Region region) {
            // The region joins the active list even when the proximity lookup fails; with no
            // filter, the listener removes it at the first discovery.
            activeRegions.add(region);
            try {
                proximityFilters.put(region.getIdentifier(), getProximityForRegion(region));
            } catch (BeaconMonitorException ex) {
                CCLogger.error(TAG, "addRegion", "failed to convert proximity to region. region=" + String.valueOf(region));
            }

            return this;
        }

        public void removeRegion(Region region) {
            activeRegions.remove(region);
            // Ranging is stopped for the region, while the cycle itself keeps running and pauses
            // once no regions are left.
            proximityFilters.remove(region.getIdentifier());
            stopRanging(region);
        }

        /**
         * Start ranging for a given period of time.
         */
        private void start() {
            // Does nothing when no region is active or a cycle is already running, so repeated
            // addRegion and start calls share one cycle.
            if (activeRegions.isEmpty() || !isPaused) {
                return;
            }

            isPaused = false;
            rangeForDuration();
        }

        private void stop() {
            // Cancels pending scan and wait callbacks before clearing state, so no posted runnable
            // restarts ranging after a stop.
            handler.removeCallbacksAndMessages(null);
            for (Region region : activeRegions) {
                stopRanging(region);
            }
            activeRegions.clear();
            proximityFilters.clear();
            isPaused = true;
        }

        private long getScanDuration() {
            return ApplicationDelegate.isForegrounded() ? SCAN_DURATION : SCAN_DURATION_BACKGROUND;
        }

        private long getWaitPeriod() {
            return ApplicationDelegate.isForegrounded() ? WAIT_PERIOD : WAIT_PERIOD_BACKGROUND;
        }

        /**
         * One scan phase: ranges every active region, then posts pauseRanging; the two methods
         * keep rescheduling each other until the monitor is stopped or runs out of regions.
         */
        private void rangeForDuration() {
            if (isPaused) {
                return;
            }

            if (activeRegions.isEmpty()) {
                // With no regions left the cycle ends and isPaused lets the next start begin a new
                // one.
                isPaused = true;
                CCLogger.verbose(TAG, "rangeForDuration", "Ranging Paused.  No more regions to range.");
                return;
            }

            // The duration is read again each cycle, so a change between foreground and background
            // takes effect from the next scan.
            final long SCAN_DURATION = getScanDuration();

            CCLogger.log(TAG, String.format("Ranging Started.  scheduling stop after %s millis.  activeRegions=%s", SCAN_DURATION, activeRegions.size()));

            for (Region region : activeRegions) {
                startRanging(region);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseRanging();
                }
            }, SCAN_DURATION);
        }

        private void pauseRanging() {
            final long WAIT_PERIOD = getWaitPeriod();
            CCLogger.log(TAG, String.format("Ranging Finished.  scheduling restart after %s millis.  activeRegions=%s", WAIT_PERIOD, activeRegions.size()));

            // Ranging stops for the wait period; the scheduled rangeForDuration checks isPaused
            // and the region list again before scanning.
            for (Region region : activeRegions) {
                stopRanging(region);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rangeForDuration();
                }
            }, WAIT_PERIOD);
        }
    }

    /**
     * The first block only logs the event dates when the current time is outside the window. The
     * result does not depend on location permission: it needs BLE hardware, a non-null event with
     * the beacon-triggers feature, and the current time within the event window widened by one
     * day.
     */
    public static boolean enabledForEvent(Context context, Event event) {
        if(hasLocationPermissions() && event != null) {
            if (!event.isTimeWithinEventWindow(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1))) {
                CCLogger.verbose(TAG, "enabledForEvent: ", String.format(
                        "event start_date=%s long=%s end_date=%s long=%s currentTime=%s",
                        event.getStartDateUtc(), event.getStartDateUtc().getTime(),
                        event.getEndDateUtc(), event.getEndDateUtc().getTime(),
                        System.currentTimeMillis()));
            }
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                event != null && event.featureEnabled(Event.Feature.BEACON_TRIGGERS) &&
                event.isTimeWithinEventWindow(
                        System.currentTimeMillis(),
                        TimeUnit.DAYS.toMillis(1)
                );
    }
}
