package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persists the upsync queue as a json array, ordered by each item's update time.
 */
public class UpsyncCache extends ADataModelCache<JSONArray> {
    private static final String TAG = UpsyncCache.class.getSimpleName();

    // the upsync queue
    private static final PriorityQueue<QueuedShareItem> queue;

    static {
        queue = new PriorityQueue<QueuedShareItem>(10, new QueuedShareComparator());
    }

    protected UpsyncCache() {
        super();
        init();
    }

    private void init() {
        // The queue is static: a later cache (a new upsync thread) would queue the stored items twice.
        if (queue.isEmpty()) {
            restoreQueue();
        }
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected String getCacheKey() {
        return "upSyncCache";
    }

    @Override
    protected JSONArray newCache() {
        return new JSONArray();
    }

    @Override
    protected void save() {
        JSONArray cache = newCache();
        // Iteration order of a PriorityQueue is not sorted, but restoring re-sorts by update time.
        for (QueuedShareItem queuedShareItem : queue) {
            cache.put(queuedShareItem.toJSON());
        }
        setCache(cache);
        super.save();
    }

    public static void clearUpsyncQueue() {
        queue.clear();
    }

    @SuppressWarnings("boxing")
    void restoreQueue() {
        JSONArray json = getCache();
        for (int i = 0; i < json.length(); i++) {
            try {
                // A malformed entry is skipped and the rest are still restored.
                queue.offer(QueuedShareItem.fromJson(json.getJSONObject(i)));
            } catch (JSONException ex) {
                CCLogger.warn(TAG, "restoreQueue: failed to restore from json");
            }
        }
    }

    public QueuedShareItem poll() {
        QueuedShareItem toReturn = queue.poll();
        // Persisted on every poll, so an item is gone from storage before it is processed; a
        // failed retryable item is only kept because it is re-enqueued.
        save();
        return toReturn;
    }

    public QueuedShareItem peek() {
        return queue.peek();
    }

    public void enqueue(QueuedShareItem item) {
        if (resolveQueueInsertion(item)) {
            queue.offer(item);
        }

        // Saved even when the item was not inserted.
        save();
    }

    /**
     * Manages the queue for the item, using oid as index. An already queued item with the same method is replaced,
     * a DELETE replaces any queued item, a queued POST is kept over a new PUT and a new POST replaces a queued PUT.
     *
     * @return True if should insert in queue, false otherwise
     */
    private static boolean resolveQueueInsertion(QueuedShareItem item) {
        boolean insert = false;
        final String key = item.getOid();

        // we can't resolve if there is no oid specified
        if (key != null) {
            QueuedShareItem foundItem = null;

            for (QueuedShareItem queuedItem : queue) {
                // The first queued item with the same oid is the one resolved; a queued item with
                // a null oid would throw here.
                if (queuedItem.getOid().equals(key)) {
                    foundItem = queuedItem;
                    break;
                }
            }

            // resolve queue against exists item
            if (foundItem != null) {
                if (item.getMethod().equals(foundItem.getMethod())) { // same method: replace
                    queue.remove(foundItem);
                    insert = true;
                } else if (item.getMethod().equals(QueuedShareItem.Method.DELETE)) { // delete replaces anything
                    queue.remove(foundItem);
                    insert = true;
                } else if (foundItem.getMethod().equals(QueuedShareItem.Method.POST)) { // a queued post is kept
                    insert = false;
                } else if (item.getMethod().equals(QueuedShareItem.Method.POST)) { // a post replaces a queued put
                    queue.remove(foundItem);
                    insert = true;
                } else {
                    // Reached when the new item is a PUT and the queued one is a DELETE; both stay
                    // queued.
                    insert = true;
                }
            } else {
                insert = true;
            }
        }

        return insert;
    }

    private static class QueuedShareComparator implements Comparator<QueuedShareItem> {
        @Override
        public int compare(QueuedShareItem mine, QueuedShareItem yours) {
            // Older update times come first; a null update time would throw.
            return ( mine.getUpdatedAt().compareTo(yours.getUpdatedAt()) );
        }
    }


}
