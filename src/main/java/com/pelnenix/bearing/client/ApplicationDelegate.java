/*
 * Ties together the app's process-wide state. LifecycleTracker, registered in onCreate, counts
 * started activities and remembers the current one. The first start sets foregrounded and runs
 * onForegrounded, and the last stop that is not a configuration change runs onBackgrounded, which
 * posts backgroundTimeout on the main-thread handler. CustomAsyncTasks are grouped by their
 * activity's class name, so detach and attach can pass running tasks from one activity instance to
 * the one replacing it. Event theme caches are static, shared per event oid behind a lock.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.startup.AppVersionCheckerRequest;
import com.pelnenix.bearing.client.util.db.CipherHelper;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.bearing.client.util.resource.ThemeContext;
import com.pelnenix.bearing.receiver.ConnectionChangeReceiver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The Application.
 * <p/>
 * It is the app-wide context (getContext(), set before anything else runs, since static
 * initialisers all over the app read it), answers the build settings (environment, app oid,
 * tablet, custom app), tracks whether any activity of the app is visible and which one is current,
 * and does the start-up work that no screen does:
 * <ul>
 * <li>loads the SQLCipher libraries;</li>
 * <li>forgets an earlier "unsupported version" answer once the app has been updated;</li>
 * <li>listens for connectivity changes (ConnectionChangeReceiver, which calls onNetworkChange);</li>
 * <li>each time the app comes to the foreground: sends the local broadcast
 * "com.pelnenix.foregroundApplication", starts the analytics session and checks the app version
 * (or shows the stored "unsupported" answer again);</li>
 * <li>when it goes to the background: ends the analytics session and, if it stays there for
 * BACKGROUND_TIMEOUT_MILLIS, sends the local broadcast "com.pelnenix.backgroundTimeoutReached".</li>
 * </ul>
 */
public class ApplicationDelegate extends Application {

    private static final String TAG = ApplicationDelegate.class.getSimpleName();

    /**
     * Locale for text the server reads (enum names and the like), whatever the device language.
     */
    public static final Locale SERVER_LOCALE = Locale.US;

    public static final String ACTION_FOREGROUND_APPLICATION = "com.pelnenix.foregroundApplication";
    public static final String ACTION_BACKGROUND_TIMEOUT_REACHED = "com.pelnenix.backgroundTimeoutReached";

    /**
     * How long the app must stay in the background before background mode starts.
     */
    public static final long BACKGROUND_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Written on the main thread during start-up and read from any thread through getContext,
     * hence volatile.
     */
    private static volatile ApplicationDelegate instance;

    /**
     * Static so isForegrounded can read it without the instance; volatile because other threads
     * may read it.
     */
    private static volatile boolean foregrounded;

    /**
     * Theme caches of the events, by event oid.
     */
    private static final Map<String, ThemeContext> eventThemeContexts = new HashMap<String, ThemeContext>();

    /**
     * Running CustomAsyncTasks, by the class name of the activity they work for.
     */
    private final Map<String, List<CustomAsyncTask<?, ?, ?>>> activityTasks = new HashMap<String, List<CustomAsyncTask<?, ?, ?>>>();

    /**
     * A weak reference, so remembering the current activity does not keep a destroyed one in
     * memory.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * Changed only in the lifecycle callbacks, which all run on the main thread, so it needs no
     * lock.
     */
    private int startedActivityCount;
    /**
     * Created in onCreate before the lifecycle callbacks are registered, so those callbacks always
     * find it set.
     */
    private Handler mainHandler;

    /**
     * Posted by onBackgrounded on the main handler, so it runs on the main thread.
     */
    private final Runnable backgroundTimeout = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again even though onForegrounded removes the pending runnable,
            // so a run that slips through after a return to the foreground broadcasts nothing.
            if (!foregrounded) {
                CCLogger.log(TAG, "backgroundTimeout", "background timeout reached");
                LocalBroadcastManager.getInstance(ApplicationDelegate.this).sendBroadcast(new Intent(ACTION_BACKGROUND_TIMEOUT_REACHED));
            }
        }
    };

    // ====================================
    // Application
    // ====================================

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Content providers are created before onCreate, and may already need the context.
        instance = this;
    }

    @Override
    public void onCreate() {
        // Also set before super.onCreate, so code run from it can already call getContext.
        instance = this;
        super.onCreate();

        mainHandler = new Handler(Looper.getMainLooper());
        // Activities start only after Application.onCreate, so registering here catches the first
        // start and the count begins at zero.
        registerActivityLifecycleCallbacks(new LifecycleTracker());

        new CipherHelper().loadLibs(this);

        // This must run before the first onForegrounded, which reads the stored answer through
        // isAppUnsupported; activities start after onCreate, so the order holds.
        forgetVersionCheckAfterUpdate();

        // Registered with the application context rather than an activity, so no screen's
        // lifecycle limits it.
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ====================================
    // App-wide state
    // ====================================

    /**
     * @return the application (an ApplicationDelegate); null only before the app has started
     */
    public static Context getContext() {
        return instance;
    }

    public static boolean isTablet() {
        return getContext().getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * @return true while at least one activity of the app is started (visible)
     */
    public static boolean isForegrounded() {
        return foregrounded;
    }

    /**
     * A branded app for one customer, rather than the general event directory app.
     */
    public static boolean isCustomApp() {
        return getContext().getResources().getBoolean(R.bool.is_custom_app);
    }

    /**
     * The enhanced directory lists the downloaded events and asks the server only when the user
     * searches.
     */
    public static boolean isEnhancedDirectoryApplication() {
        return ApplicationSettings.isFeatureEnabled("enhanced_dir_app");
    }

    public static Environment getEnvironment() {
        return Environment.fromString(getContext().getString(R.string.cc_environment));
    }

    /**
     * True once the version check answered that this version is unsupported; the answer is kept
     * until the app is updated.
     */
    public static boolean isAppUnsupported() {
        // Any non-empty stored JSON counts as unsupported; forgetVersionCheckAfterUpdate stores ""
        // to clear it.
        return !TextUtils.isEmpty(PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson());
    }

    public static String getAppOid() {
        return getContext().getString(R.string.cc_application_oid);
    }

    /**
     * The theme cache of the event a screen shows, shared by all the resource proxies of that event
     * so that colours and drawables are looked up once.
     *
     * @param context a screen of an event (ActiveEventHelper.IActiveEventContext); its active
     *                event, or else the selected event, names the cache
     * @return the event's cache, or null for a context outside any event or when no event is
     * selected
     */
    public static ThemeContext getEventThemeContext(Context context) {
        // This also covers a null context, since instanceof is false for null.
        if (!(context instanceof ActiveEventHelper.IActiveEventContext)) {
            return null;
        }

        String eventOid = null;
        Event activeEvent = ((ActiveEventHelper.IActiveEventContext) context).getActiveEvent();
        if (activeEvent != null) {
            eventOid = activeEvent.getOid();
        }
        // Example: active event "e1" gives e1's cache; no active event, or one without an oid,
        // with selected event "e2" gives e2's cache; neither gives null.
        if (eventOid == null) {
            eventOid = Event.getSelectedEventOid();
        }
        if (eventOid == null) {
            return null;
        }

        // The lookup and the creation happen under one lock, so two threads asking for the same
        // oid share one instance.
        synchronized (eventThemeContexts) {
            ThemeContext themeContext = eventThemeContexts.get(eventOid);
            if (themeContext == null) {
                themeContext = new EventThemeContext();
                eventThemeContexts.put(eventOid, themeContext);
            }
            return themeContext;
        }
    }

    /**
     * Empties and drops the theme cache of an event (e.g. when the event is removed).
     */
    public static void clearEventThemeContext(String eventOid, Context context) {
        if (eventOid == null) {
            return;
        }
        ThemeContext themeContext;
        synchronized (eventThemeContexts) {
            // Only the removal is locked; clear runs after the lock is released, so it does not
            // hold up other lookups.
            themeContext = eventThemeContexts.remove(eventOid);
        }
        if (themeContext != null) {
            themeContext.clear();
        }
    }

    // ====================================
    // Instance methods
    // ====================================

    /**
     * Passes a connectivity change on to the app's listeners as a local broadcast
     * ("com.pelnenix.networkChanged" with the booleans "wifi" and "mobile").
     */
    public void onNetworkChange(Intent networkChangedIntent) {
        // The given intent is sent as is, and only receivers registered with LocalBroadcastManager
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(networkChangedIntent);
    }

    /**
     * @return the activity last created or resumed that still exists, or null
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Shows the dialog over the current activity. Nothing is shown when there is no current
     * activity that can hold fragments, or it is finishing.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Activity activity = getCurrentActivity();
        // The instanceof test also rejects a null activity.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            CCLogger.warn(TAG, "showDialog", "no activity to show dialog " + tag);
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        try {
            dialog.show(fragmentActivity.getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            // The activity has saved its state (it is stopping); the dialog is added anyway.
            fragmentActivity.getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Opens the screen of an nx url for a screenshot run, as a new task. When the url names an
     * event (query "eventOid") that is stored, that event is selected and handed to the screen.
     */
    public void launchActivityForScreenshots(String nxUrl) {
        if (TextUtils.isEmpty(nxUrl)) {
            CCLogger.warn(TAG, "launchActivityForScreenshots", "no nx url");
            return;
        }

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nxUrl);

        String eventOid = Uri.parse(nxUrl).getQueryParameter("eventOid");
        if (!TextUtils.isEmpty(eventOid)) {
            // The url's event must already be stored; an unknown oid is logged, and the screen
            // opens without an event.
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null) {
                // The event is selected before the screen starts, so code reading
                // Event.getSelectedEventOid sees it too.
                Event.setSelectedEvent(event);
                intent.putExtra("com.pelnenix.activeEvent", event);
            } else {
                CCLogger.warn(TAG, "launchActivityForScreenshots", "no event " + eventOid);
            }
        }

        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
        // finishes whatever the task held, so the screen opens alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The activity is going away (e.g. it saves its state before rotation): its running
     * CustomAsyncTasks let go of it.
     */
    public void detach(Activity activity) {
        // Tasks are found by the activity's class name, so this applies to every running task
        // started for that class.
        for (CustomAsyncTask<?, ?, ?> task : tasksOf(activity)) {
            if (task.getActivity() != null) {
                task.setActivity(null);
            }
        }
    }

    /**
     * A (new) activity took over: the running CustomAsyncTasks of its class now work for it.
     */
    public void attach(Activity activity) {
        // Example: on rotation the old instance detaches and the new instance of the same class
        // attaches; its class name finds the same tasks, which now report to the new instance.
        for (CustomAsyncTask<?, ?, ?> task : tasksOf(activity)) {
            if (task.getActivity() != activity) {
                task.setActivity(activity);
            }
        }
    }

    void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
        // The key is the class name, not the instance, which is what lets a recreated activity
        // find these tasks.
        String key = activity.getClass().getName();
        synchronized (activityTasks) {
            List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(key);
            if (tasks == null) {
                tasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();
                activityTasks.put(key, tasks);
            }
            // Adding the same task twice keeps one entry, so a single remove in removeTask is
            // enough.
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }
    }

    void removeTask(CustomAsyncTask<?, ?, ?> task) {
        synchronized (activityTasks) {
            // A task's key is not stored, so every list is searched; emptied lists are dropped
            // through the iterator, which avoids a ConcurrentModificationException.
            Iterator<Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>>> entries = activityTasks.entrySet().iterator();
            while (entries.hasNext()) {
                List<CustomAsyncTask<?, ?, ?>> tasks = entries.next().getValue();
                tasks.remove(task);
                if (tasks.isEmpty()) {
                    entries.remove();
                }
            }
        }
    }

    // ====================================
    // Private methods
    // ====================================

    private List<CustomAsyncTask<?, ?, ?>> tasksOf(Activity activity) {
        synchronized (activityTasks) {
            // A null activity yields an empty list.
            List<CustomAsyncTask<?, ?, ?>> tasks = activity != null ? activityTasks.get(activity.getClass().getName()) : null;
            // A copy, since the callbacks may finish or start tasks.
            return tasks != null ? new ArrayList<CustomAsyncTask<?, ?, ?>>(tasks) : new ArrayList<CustomAsyncTask<?, ?, ?>>();
        }
    }

    /**
     * An "unsupported" answer (and the "notice shown" mark) belongs to the version that got it.
     */
    private void forgetVersionCheckAfterUpdate() {
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, "forgetVersionCheckAfterUpdate", "cannot read the app version", e);
            return;
        }

        // Example: last run stored as 41 with version 42 installed clears the unsupported answer
        // and the notice flag and stores 42; the next launch at 42 changes nothing.
        if (versionCode != PreferencesHelper.getLastAppVersionRun()) {
            PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson("");
            PreferencesHelper.setHasShownAppVersionCheckerNoticeDialog(false);
            PreferencesHelper.setLastAppVersionRun(versionCode);
        }
    }

    private void onForegrounded() {
        // Set before the broadcast, so receivers calling isForegrounded already see true.
        foregrounded = true;
        // Returning within BACKGROUND_TIMEOUT_MILLIS cancels the pending timeout, so no
        // background-timeout broadcast follows.
        mainHandler.removeCallbacks(backgroundTimeout);
        CCLogger.log(TAG, "onForegrounded", "app came to the foreground");

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_FOREGROUND_APPLICATION));
        AnalyticsEngine.startAnalytics();

        AppVersionCheckerRequest versionChecker = new AppVersionCheckerRequest();
        // With a stored unsupported answer no new check is made; the dialog is shown again only
        // when the version_checker feature is enabled.
        if (isAppUnsupported()) {
            if (ApplicationSettings.isFeatureEnabled("version_checker")) {
                versionChecker.showUnsupportedDialog();
            }
        } else {
            versionChecker.checkAppVersion();
        }
    }

    private void onBackgrounded() {
        // Cleared before the timeout is posted, so backgroundTimeout finds it false unless the app
        // has come back.
        foregrounded = false;
        CCLogger.log(TAG, "onBackgrounded", "app went to the background");

        AnalyticsEngine.stopAnalytics();
        // Removing first keeps a single pending timeout, so the five minutes always count from the
        // latest backgrounding.
        mainHandler.removeCallbacks(backgroundTimeout);
        mainHandler.postDelayed(backgroundTimeout, BACKGROUND_TIMEOUT_MILLIS);
    }

    /**
     * Counts the started activities (foreground while above zero; a rotation does not count as
     * leaving) and remembers the current activity.
     */
    private class LifecycleTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Also set on creation, so a new activity is current even before it resumes.
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Moving from activity A to B starts B before A stops, so the count goes 1, 2, 1 and
            // never reaches zero in between.
            startedActivityCount++;
            // Only the first start after being in the background runs onForegrounded.
            if (!foregrounded) {
                onForegrounded();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Keeps the count from going negative on a stop that was never counted as a start.
            if (startedActivityCount > 0) {
                startedActivityCount--;
            }
            // During a rotation the count reaches zero as the old activity stops, but
            // isChangingConfigurations keeps the app foregrounded; the new instance's start then
            // raises the count without running onForegrounded again.
            if (startedActivityCount == 0 && foregrounded && !activity.isChangingConfigurations()) {
                onBackgrounded();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only if the destroyed activity is still the current one; an older activity
            // destroyed after a newer one resumed leaves the newer one in place.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<Activity>(null);
            }
        }
    }
}
