/*
 * A bound service that cycles through the selected event's banners. Each step tells a delegate,
 * then schedules the next step on a Handler after that banner's interval, or after 60 s when there
 * is no banner. reloadBanners fetches the list off the main thread. It runs on start, when banners
 * or group-restrictions content changes, on a local user-updated broadcast, and when the selected
 * event changes. The position is saved per event in preferences and restored from there. Clients
 * bind, call setDelegate, and read getNextBanner; pause and resume keep the time the current
 * banner has left.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class BannerService extends Service {
    private static final String TAG = BannerService.class.getSimpleName();
    private IBinder binder = new BannerServiceBinder();
    private BannerContentObserver contentObserver;
    private IBannerServiceDelegate bannerServiceDelegate;
    private BannerTimerTask task;
    /**
     * Despite its name, this is the banner chosen by the latest rotation step, the one the
     * delegate is told about. It is null when the list is empty.
     */
    private Banner nextBanner;

    /**
     * Kept unwrapped and reduced modulo the list size only at the next step, so it can equal
     * banners.size(). currentBannerIndex is the wrapped index of nextBanner.
     */
    private int nextBannerIndex;
    private int currentBannerIndex;
    private long bannerStartedTime;
    /**
     * The remaining delay recorded by pauseBannerRotation; each rotation step resets it to 0.
     */
    private long lastBannerDurationLeft;
    private BroadcastReceiver receiver;
    private String eventOid;
    /**
     * Carries both the rotation task and the content-observer callbacks. The calls that clear it
     * with removeCallbacksAndMessages(null) drop everything pending on it.
     */
    private Handler handler = new Handler();
    List<Banner> banners = new ArrayList<Banner>();
    boolean isPaused = false;
    /**
     * Lets a reload that finishes after onDestroy skip touching the service.
     */
    private boolean isDestroyed = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before registerDataUpdateEvent, because it sets the eventOid used to build the
        // observer URIs.
        restoreCurrentBannerIndexForEvent();
        registerDataUpdateEvent();
        task = new BannerTimerTask();
        handler.removeCallbacksAndMessages(null);
        registerBroadcastListener();
        reloadBanners();
    }

    /**
     * When no event is selected, eventOid becomes null and both indices keep their previous
     * values.
     */
    private void restoreCurrentBannerIndexForEvent() {
        eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            currentBannerIndex = PreferencesHelper.getCurrentBannerIndexForEvent(eventOid);
            nextBannerIndex = currentBannerIndex;
        }
    }

    private void saveCurrentBannerIndexForEvent() {
        if (eventOid != null) {
            PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, currentBannerIndex);
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so any reload still in flight sees it in onPostExecute.
        isDestroyed = true;
        saveCurrentBannerIndexForEvent();
        unregisterDataUpdateEvent();
        handler.removeCallbacksAndMessages(null);
        unregisterBroadcastListener();
        bannerServiceDelegate = null;
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class BannerServiceBinder extends Binder {
        BannerService getService() {
            return BannerService.this;
        }
    }


    /**
     * The delegate is called on the handler thread at each step; while it is null, rotation still
     * runs, just unobserved.
     */
    public void setDelegate(IBannerServiceDelegate _bannerServiceDelegate) {
        this.bannerServiceDelegate = _bannerServiceDelegate;
    }

    public void reloadBanners() {
        // Stops the current rotation while the list loads; onPostExecute then restarts it from
        // the current banner index.
        handler.removeCallbacksAndMessages(null);
        new AsyncTask<Void, Void, List<Banner>>() {

            @Override
            protected List<Banner> doInBackground(Void... params) {
                return Banner.getFilteredListByUserEventPermissions();
            }

            @Override
            protected void onPostExecute(List<Banner> _banners) {
                super.onPostExecute(_banners);
                if (isDestroyed) {
                    return;
                }
                banners = _banners;
                // The rotation continues at the current banner index, so a saved position is kept.
                nextBannerIndex = currentBannerIndex;
                prepareAndTriggerBannerRotation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Banner getNextBanner() {
        return nextBanner;
    }

    private class BannerContentObserver extends ContentObserver {

        public BannerContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback to the two-argument form, so either variant triggers a
            // reload.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadBanners();
        }
    }

    /**
     * Registers one observer on two URIs, including descendants. contentObserver is assigned
     * before any registration, so unregisterDataUpdateEvent still works if building a URI throws
     * partway through.
     */
    private void registerDataUpdateEvent() {
        try {
            contentObserver = new BannerContentObserver(handler);
            Uri uri = EventContentProvider.buildEntityUri(eventOid, "banners").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getContentResolver().registerContentObserver(uri, true, contentObserver);
            }
            uri = EventContentProvider.buildEntityUri(eventOid, "group-restrictions").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getContentResolver().registerContentObserver(uri, true, contentObserver);
            }

        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "registerDataUpdateEvent", "The url for observer is empty or invalid - " + e.getMessage());
        }
    }

    /**
     * Removes the single observer from both URIs at once.
     */
    private void unregisterDataUpdateEvent() {
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private class BannerTimerTask implements Runnable {
        @Override
        public void run() {
            prepareAndTriggerBannerRotation();
        }
    }

    private void registerBroadcastListener() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pelnenix.userUpdated".equals(action)) {
                    reloadBanners();
                } else if ("com.pelnenix.eventDidChange".equals(action)) {
                    // The "" prefix turns null into "null", so the comparison works when either
                    // oid is null. If both are null, "null" equals "null" and nothing reloads.
                    String newSelectedEventOid = "" + Event.getSelectedEventOid();
                    if (!newSelectedEventOid.equals("" + eventOid)) {
                        // The index must be saved under the old eventOid before
                        // restoreCurrentBannerIndexForEvent overwrites it. The observers are then
                        // pointed at the new event's URIs.
                        saveCurrentBannerIndexForEvent();
                        restoreCurrentBannerIndexForEvent();
                        unregisterDataUpdateEvent();
                        registerDataUpdateEvent();
                        reloadBanners();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.eventDidChange");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    }

    private void unregisterBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    void prepareAndTriggerBannerRotation() {
        // Each step, including one started by a reload, clears the pause, so a reload during a
        // pause restarts the timer.
        isPaused = false;

        bannerStartedTime = System.currentTimeMillis();
        lastBannerDurationLeft = 0;
        if (!banners.isEmpty()) {
            // The modulo wraps the index and fits a saved index to a shorter list. With 3 banners
            // and nextBannerIndex 3, the index becomes 0. A saved index of 5 with 2 banners
            // becomes 1.
            currentBannerIndex = nextBannerIndex % banners.size();
            nextBanner = banners.get(currentBannerIndex);
            nextBannerIndex = currentBannerIndex + 1;
        } else {
            currentBannerIndex = 0;
            nextBanner = null;
        }
        if (bannerServiceDelegate != null) {
            bannerServiceDelegate.bannerTimerFired();
        }
        // Converts the banner's seconds to ms, so 8 s becomes 8000. With no banner, the same empty
        // list is checked again every 60 s.
        long timeToNext = nextBanner != null ? nextBanner.getBannerIntervalSeconds() * 1000 : 60000;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, timeToNext);
    }

    /**
     * Only the first call of a pause counts. It reuses the interval formula: a 10 s banner paused
     * 4 s after it started stores 6000 ms left. The result can be zero or negative if the step is
     * overdue.
     */
    public void pauseBannerRotation() {
        if (!isPaused) {
            isPaused = true;

            long timeToNext = nextBanner != null ? nextBanner.getBannerIntervalSeconds() * 1000 : 60000;
            long timeConsumedSinceBannerStart = (System.currentTimeMillis() - bannerStartedTime);
            long timeLeftToNextRotation = timeToNext - timeConsumedSinceBannerStart;
            lastBannerDurationLeft = timeLeftToNextRotation;

            handler.removeCallbacksAndMessages(null);
        }
    }

    public void resumeBannerRotation() {
        if (isPaused) {
            isPaused = false;

            long timeLeftToNextRotation = 0;
            // A stored value that is zero or negative leaves the delay at 0, so an overdue step
            // runs at once after resuming.
            if (lastBannerDurationLeft > 0) {
                timeLeftToNextRotation = lastBannerDurationLeft;
            }

            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(task, timeLeftToNextRotation);
        }
    }

}
