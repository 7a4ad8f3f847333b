/*
 * Loader that reads the scan list on a background thread and reloads it when a broadcast arrives.
 * Starting registers the receiver and forces a load. Each broadcast calls onContentChanged, which
 * makes the loader framework load again while the loader is started. Reset unregisters the
 * receiver.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;

import java.util.List;

/**
 * Loads the current lead gatherer's scans of the selected event, and again whenever the scans
 * database changes.
 */
public class ScansLoader extends AsyncTaskLoader<List<Scan>> {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    };

    public ScansLoader(Context context) {
        super(context);
    }

    @Override
    public List<Scan> loadInBackground() {
        return new ScansDatabase(getContext()).getScansForCurrentLeadGatherer();
    }

    @Override
    protected void onStartLoading() {
        ScansDatabase.registerReceiver(getContext(), receiver);
        // Loads on every start, because no earlier result is kept to hand back instead.
        forceLoad();
    }

    @Override
    protected void onReset() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
}
