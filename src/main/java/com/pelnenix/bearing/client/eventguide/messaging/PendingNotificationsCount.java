package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of messages received but not yet read, per messaging channel, for the unread badge.
 * One instance for the app. Every change is announced with the local broadcast
 * "com.pelnenix.unreadMessages", which the badges listen to.
 */
public class PendingNotificationsCount {

    private static PendingNotificationsCount instance;

    private final Map<String, Long> countsByChannel = new HashMap<String, Long>();

    private PendingNotificationsCount() {
    }

    public static synchronized PendingNotificationsCount getInstance() {
        if (instance == null) {
            instance = new PendingNotificationsCount();
        }
        return instance;
    }

    /**
     * Adds one unread message to a channel's count. A null or empty channel is ignored.
     */
    public void increment(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return;
        }
        synchronized (countsByChannel) {
            Long count = countsByChannel.get(channelName);
            countsByChannel.put(channelName, count == null ? 1L : count + 1L);
        }
        notifyChanged();
    }

    /**
     * Forgets a channel's count, once its messages have been read.
     */
    public void reset(String channelName) {
        boolean changed;
        synchronized (countsByChannel) {
            changed = countsByChannel.remove(channelName) != null;
        }
        if (changed) {
            notifyChanged();
        }
    }

    /**
     * @return the unread messages of every channel together
     */
    public long aggregate() {
        long total = 0;
        synchronized (countsByChannel) {
            for (Long count : countsByChannel.values()) {
                total += count;
            }
        }
        return total;
    }

    /**
     * Forgets every count, for example at log out or when the event list is shown again.
     */
    public void clear() {
        boolean changed;
        synchronized (countsByChannel) {
            changed = !countsByChannel.isEmpty();
            countsByChannel.clear();
        }
        if (changed) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        Context context = ApplicationDelegate.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
        }
    }
}
