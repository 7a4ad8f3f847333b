/*
 * Turns a navigation URL into a locked or open answer from an in-memory snapshot of one event's
 * launch items. A start intent or a bind picks the event and calls setEvent, which clears the
 * snapshot, watches that event's launch-items URI and queues a read. The read runs on the single
 * worker and builds a map of URL to login flag. It is published only if the event has not changed
 * meanwhile. eventOid is written on the main thread and compared on the worker. lockedByUrl is
 * volatile, so isLocked always sees either a whole published map or null.
 */
package com.pelnenix.bearing.client.navigation;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps, for the event guide's event, which launch item URLs require a login, so that the access
 * check of every navigation does not have to query the event database.
 * <p/>
 * The guide starts the service with the extra "event" (the active Event) and binds to it while
 * visible. The launch items are read on a worker thread when the event is set, and read again
 * whenever the down sync reports that the event's launch items changed. Until the first read has
 * finished, {@link #isLocked(String)} throws {@link InitializationError} and callers fall back to
 * the database.
 */
public class LockedContentService extends Service {

    private static final String TAG = LockedContentService.class.getSimpleName();

    /**
     * Implemented by screens that can answer the locked-content question for the access check.
     */
    public interface LockedContentVerifier {
        /**
         * @param nxUrl the destination url, without its "context" parameter
         * @return true if the launch item for this url requires a login
         * @throws InitializationError while the answer is not known yet
         */
        boolean isLocked(String nxUrl) throws InitializationError;
    }

    /**
     * The locked content is not known yet (the service is not bound, or its launch items have not
     * been read).
     */
    public static class InitializationError extends Exception {
        public InitializationError() {
            super("The locked content service is not initialized");
        }

        public InitializationError(String message) {
            super(message);
        }
    }

    /**
     * Handed to bound clients, which reach the service through it.
     */
    public class LockedContentBinder extends Binder {
        public LockedContentService getService() {
            return LockedContentService.this;
        }
    }

    /**
     * Built once, so every bound client gets the same binder and therefore the same service
     * instance.
     */
    private final IBinder binder = new LockedContentBinder();

    /**
     * One worker, so reads run in the order they were asked for and the last one wins.
     */
    private ExecutorService loader;

    /**
     * Observer callbacks are posted to the main looper, so reload is only ever queued from the
     * main thread, the same as setEvent.
     */
    private Handler mainHandler;

    private ContentObserver launchItemsObserver;

    /**
     * Oid of the event whose launch items are held; null until an event is set.
     */
    private String eventOid;

    /**
     * url -> auth_required of the first launch item with that url; null until the first read has
     * finished.
     */
    private volatile Map<String, Boolean> lockedByUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and shut down in onDestroy, so reads are queued only between those two
        // callbacks.
        loader = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "event" extra takes priority, and the selected event is the fallback when it is
        // missing.
        Event event = null;
        if (intent != null) {
            event = intent.getParcelableExtra("event");
        }
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        setEvent(event);
        // Nothing is lost when the service is killed: the guide starts it again with its event.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without a start still answers for the selected event.
        if (eventOid == null) {
            // Runs only when no event has been set yet, so a bind never replaces the event chosen
            // by a start.
            setEvent(Event.getSelectedEvent());
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterObserver();
        // Interrupts a running read and drops queued ones, so no read publishes after destruction.
        loader.shutdownNow();
        super.onDestroy();
    }

    /**
     * @param nxUrl the destination url, already stripped of its "context" parameter
     * @return true if the launch item with exactly this url requires a login; false for a url
     * that no launch item has
     * @throws InitializationError while the launch items have not been read yet
     */
    public boolean isLocked(String nxUrl) throws InitializationError {
        // Copied once, so the null check and the lookup use the same map even if the worker
        // publishes a new one in between.
        Map<String, Boolean> current = lockedByUrl;
        if (current == null) {
            throw new InitializationError("Launch items of event " + eventOid + " have not been read yet");
        }
        Boolean locked = current.get(nxUrl);
        // A URL absent from the map gives null and counts as open, so for a map {a=true, b=false},
        // "a" is locked while "b" and "c" are not.
        return locked != null && locked;
    }

    private void setEvent(Event event) {
        String newOid = (event != null) ? event.getOid() : null;
        // An empty or missing oid keeps the previous event and snapshot unchanged.
        if (TextUtils.isEmpty(newOid)) {
            CCLogger.warn(TAG, "setEvent", "No event to read locked content for.");
            return;
        }
        // The same event with a finished snapshot needs no read. The same event still loading
        // queues another read.
        if (newOid.equals(eventOid) && lockedByUrl != null) {
            return;
        }

        eventOid = newOid;
        // Cleared first, so isLocked throws instead of answering with the previous event's launch
        // items.
        lockedByUrl = null;
        registerObserver(event);
        reload();
    }

    private void reload() {
        // Captured when the read is queued and compared once it finishes. If setEvent switched
        // from event E1 to E2 in between, E1's result is discarded.
        final String oid = eventOid;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> result = readLockedUrls();
                // A read for an event that has been replaced meanwhile is dropped.
                if (oid != null && oid.equals(eventOid)) {
                    // A failed read publishes null, so isLocked keeps throwing until the next
                    // successful read.
                    lockedByUrl = result;
                }
            }
        });
    }

    /**
     * Reads every launch item of the selected event's database, in display order, keeping the
     * first item of each url as the database lookup (findFirstByField) would. Returns null when
     * the items cannot be read.
     */
    private Map<String, Boolean> readLockedUrls() {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        try {
            // No criteria, so every row is read, ordered by sequence_number so that the first
            // occurrence of a URL is the lowest sequence.
            List<LaunchItem> items = LaunchItem.findByCriteria(LaunchItem.class, null, "sequence_number ASC");
            if (items != null) {
                for (LaunchItem item : items) {
                    String url = item.getUrl();
                    // Items without a URL are skipped. With url A at sequence 1 (auth true) and at
                    // sequence 2 (auth false), A maps to true.
                    if (url != null && !result.containsKey(url)) {
                        // A null auth_required value counts as not locked.
                        result.put(url, Boolean.TRUE.equals(item.getAuthRequired()));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Left unknown, so the access check keeps asking the database itself.
            CCLogger.error(TAG, "readLockedUrls", "Unable to read launch items for event " + eventOid, e);
            return null;
        }
        // Published read-only, so clients calling isLocked cannot alter the shared snapshot.
        return Collections.unmodifiableMap(result);
    }

    private void registerObserver(Event event) {
        // Only one observer exists at a time, and it always belongs to the current event.
        unregisterObserver();
        Uri uri = EventContentProvider.buildEntityUri(event, "launch-items").build();
        launchItemsObserver = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // The existing snapshot stays in place until the new read publishes, so isLocked
                // keeps answering from the old content rather than throwing.
                reload();
            }
        };
        // With notifyForDescendants false, only changes notified for this exact URI trigger a
        // reload.
        getContentResolver().registerContentObserver(uri, false, launchItemsObserver);
    }

    private void unregisterObserver() {
        if (launchItemsObserver != null) {
            getContentResolver().unregisterContentObserver(launchItemsObserver);
            // Cleared so that a later call, for example from onDestroy after a switch of event,
            // does not unregister the same observer twice.
            launchItemsObserver = null;
        }
    }
}
