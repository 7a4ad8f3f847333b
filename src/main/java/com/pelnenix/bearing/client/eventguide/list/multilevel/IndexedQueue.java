package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * A fixed-capacity cache of JSONObjects keyed by position.
 *
 * Once the capacity is reached, the oldest key is evicted when a new item is added.
 */
public class IndexedQueue {

    private int capacity;
    private final SparseArray<JSONObject> cache;
    private final LinkedHashSet<Integer> queue;

    public IndexedQueue(int capacity) {
        this.capacity = capacity;
        this.cache = new SparseArray<JSONObject>(capacity);
        this.queue = new LinkedHashSet<Integer>(capacity);
    }

    /**
     * Add an item using a key reference to the cache.
     *
     * When the cache is full, the oldest key and its item are removed.
     *
     * @return Returns the removed key, or -1 if no item was removed.
     */
    public int add(int key, JSONObject item) {
        // The cache entry is written before eviction, so a key already queued is refreshed without
        // evicting; re-adding an existing key keeps its original queue position.
        int removedKey = -1;
        this.cache.put(key, item);

        // Eviction runs when the queue already holds capacity keys, so with capacity 20 the 21st
        // distinct add drops the oldest key before the new one is queued.
        if(this.capacity == this.size() && !this.queue.isEmpty() && !this.queue.contains(key)) {
            Iterator<Integer> iter = this.queue.iterator();
            removedKey = iter.next();
            iter.remove();
            cache.remove(removedKey);
        }

        this.queue.add(key);

        return removedKey;
    }

    /**
     * A method to retrieve an item from the cache by specifying the key.
     *
     * @return Returns the cached JSONObject, or null if none is cached for the key.
     */
    public JSONObject get(int key) {
        return this.cache.get(key);
    }

    /**
     * Returns the size of the queue
     */
    public int size() {
        return this.queue.size();
    }
}
