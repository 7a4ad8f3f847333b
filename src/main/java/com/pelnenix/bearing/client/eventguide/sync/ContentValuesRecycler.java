/*
 * Keeps cleared ContentValues in a queue for reuse: recycle empties a map and queues it, and
 * obtain hands back a queued one, or a new one when the queue is empty.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentValues;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Simple class to recycle ContentValues objects and reduce object garbage.
 *
 */
public class ContentValuesRecycler {

    final Queue<ContentValues> recycledValues;

    public ContentValuesRecycler() {
        recycledValues = new ArrayDeque<ContentValues>();
    }

    public void recycle(ContentValues values) {
        values.clear();
        recycledValues.add(values);
    }

    public ContentValues obtain() {
        return (recycledValues.isEmpty())?
                new ContentValues():
                recycledValues.poll();
    }
}
