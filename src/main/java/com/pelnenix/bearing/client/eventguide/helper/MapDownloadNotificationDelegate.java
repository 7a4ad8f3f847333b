/*
 * Turns progress callbacks from a long-running map download or unpack into a status-bar
 * notification and a local broadcast. Each update shows "downloading" or "unpacking" text for the
 * map's name, chosen by the DownloadInflate mode. It also broadcasts the progress as a 0 to 1
 * fraction tagged with the map's oid. An error or completion shows a full bar once and then drops
 * the NotificationHelper, so any later callback does nothing.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {
    
    private static final String TAG = MapDownloadNotificationDelegate.class.getSimpleName();
    
    /**
     * Fraction passed to the previous broadcast; it starts at 0.
     */
    private float lastPercent;
    String _mapName;
    String oid;
    int _numberDownloading;
    int _downloadsTotal;
    DownloadInflate _mode;
    
    NotificationHelper _helper;
    
    public MapDownloadNotificationDelegate(Map map, int downloadsTotal, int numberDownloading, DownloadInflate mode, NotificationHelper notificationHelper) {
        _mapName = map.getName();
        oid = map.getOid();
        _numberDownloading = numberDownloading;
        _downloadsTotal = downloadsTotal;
        _mode = mode;
        _helper = notificationHelper;
    }
    
    protected String makeNotificationText() {
       return getModeString();
    }
    protected String getModeString() {
        return ((_mode == DownloadInflate.DOWNLOAD) ? 
                ApplicationDelegate.getContext().getString(R.string.downloading_x, _mapName) : 
                ApplicationDelegate.getContext().getString(R.string.unpacking_x, _mapName));
    }

    @Override
    public void processDidUpdateToPercentComplete(int percent) {
        // A null helper means the process already finished or failed, so late updates are ignored
        // and no broadcast is sent either.
        if (_helper != null) {
            // Percent runs 0 to 100 against a fixed total of 100. The broadcast gets the fraction
            // instead, so 45 becomes 0.45f.
            _helper.showMapNotification(percent, 100, makeNotificationText());
            //Send the progress
            broadcastProgress(getModeString(), percent/100F);
        }
    }

    @Override
    public void processDidError(String message, Exception error) {
        if (_helper != null) {
            // Shows a full bar with the error text instead of the mode text, then clears the
            // helper so only one final state is ever reported.
            _helper.showMapNotification(100, 100, R.string.error_processing_x, _mapName);
            _helper = null;
        }
    }

    @Override
    public void processDidComplete(Object result) {
        if (_helper != null) {
            _helper.showMapNotification(100, 100, makeNotificationText());
            _helper = null;
        }
    }

    /**
     * Sends a local broadcast with the map's download progress
     */
    public void broadcastProgress(String title, float percent) {
        Intent intent = new Intent("com.pelnenix.MAP_PROGRESS");
        // The sent value never falls below the previous call's input. After a report of 0.6, a
        // report of 0.4 is still sent as 0.6.
        float newPercent = Math.max(lastPercent, percent);
        intent.putExtra("progress", newPercent);
        intent.putExtra("title", title);
        intent.putExtra("oid", oid);
        
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        lastPercent = percent;
    }
    
    public enum DownloadInflate {
        DOWNLOAD,
        INFLATE
    }
}
