/*
 * Single-method sink that a sync task reports its progress messages to.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Receives progress from a sync task: an Integer state, or a list of the tables that changed.
 */
public interface ISyncTaskCallback {

    void sendMessage(Object message);
}
