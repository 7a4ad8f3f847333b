// Stand-in for the Estimote SDK (0.x API): no Bluetooth radio and no beacon service; connect posts
// onServiceReady, the manager keeps the monitored and ranged regions, and beacons are reported to it
// (reportBeacons, one call per scan cycle) so that it calls the listeners as the SDK would.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static final String TAG = "BeaconManager";

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ErrorListener {
        void onError(Integer errorCode);
    }

    private final Handler handler;
    private boolean connected;
    private ServiceReadyCallback pendingCallback;
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private ErrorListener errorListener;
    /**
     * Monitored regions, each with whether the last report had the device inside it.
     */
    private final Map<Region, Boolean> monitoredRegions = new LinkedHashMap<Region, Boolean>();
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();

    public BeaconManager(Context context) {
        Looper looper = context.getMainLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Calls onServiceReady at once when already connected; otherwise the "service" binds on the main
     * thread, so the callback is posted. A disconnect before it runs cancels it.
     */
    public void connect(final ServiceReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback == null");
        }

        if (connected) {
            callback.onServiceReady();
            return;
        }

        pendingCallback = callback;
        // The SDK binds its beacon service and calls onServiceReady once bound; here a posted
        // runnable stands in for that bind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingCallback == callback) {
                    pendingCallback = null;
                    connected = true;
                    callback.onServiceReady();
                }
            }
        });
    }

    /**
     * Unbinding stops all monitoring and ranging, as the SDK's service does when its client leaves.
     */
    public void disconnect() {
        pendingCallback = null;
        connected = false;
        monitoredRegions.clear();
        rangedRegions.clear();
    }

    public void setMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Like the SDK, a call made while not connected is logged and ignored. Starting a region that is
     * already monitored restarts it (outside until the next report).
     *
     * @throws RemoteException when the beacon service cannot be reached; with no service process
     *                         here that does not happen
     */
    public void startMonitoring(Region region) throws RemoteException {
        if (checkConnected("startMonitoring", region)) {
            monitoredRegions.put(region, Boolean.FALSE);
        }
    }

    public void stopMonitoring(Region region) throws RemoteException {
        if (checkConnected("stopMonitoring", region)) {
            monitoredRegions.remove(region);
        }
    }

    public void startRanging(Region region) throws RemoteException {
        if (checkConnected("startRanging", region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRanging(Region region) throws RemoteException {
        if (checkConnected("stopRanging", region)) {
            rangedRegions.remove(region);
        }
    }

    private boolean checkConnected(String action, Region region) {
        if (region == null) {
            throw new NullPointerException("region == null");
        }

        if (!connected) {
            Log.i(TAG, "Not " + action + ", not connected to service: " + region);
        }

        return connected;
    }

    /**
     * Reports one scan cycle: the beacons heard in it (null or empty when none). On the caller's
     * thread, each ranged region gets onBeaconsDiscovered with its matching beacons (possibly none);
     * each monitored region that now has matching beacons and was outside gets onEnteredRegion, and
     * each that has none and was inside gets onExitedRegion. Listeners may start or stop regions
     * while being called. Ignored while not connected.
     */
    public void reportBeacons(List<Beacon> beacons) {
        // The SDK has no such method, since its service delivers scan results itself. Here nothing
        // is ever heard unless a caller reports it through this method.
        if (!connected) {
            Log.i(TAG, "Ignoring reported beacons, not connected to service");
            return;
        }

        List<Beacon> heard = beacons == null ? Collections.<Beacon>emptyList() : new ArrayList<Beacon>(beacons);

        for (Region region : new ArrayList<Region>(rangedRegions)) {
            // A listener may have stopped this region while an earlier one was being reported.
            if (rangedRegions.contains(region) && rangingListener != null) {
                rangingListener.onBeaconsDiscovered(region, matching(region, heard));
            }
        }

        for (Region region : new ArrayList<Region>(monitoredRegions.keySet())) {
            Boolean wasInside = monitoredRegions.get(region);

            if (wasInside == null) {
                continue;
            }

            List<Beacon> inRegion = matching(region, heard);
            boolean inside = !inRegion.isEmpty();

            if (inside != wasInside) {
                monitoredRegions.put(region, inside);

                if (monitoringListener != null) {
                    if (inside) {
                        monitoringListener.onEnteredRegion(region, inRegion);
                    } else {
                        monitoringListener.onExitedRegion(region);
                    }
                }
            }
        }
    }

    /**
     * Reports an error from the beacon service (for example a failed scan) to the error listener.
     */
    public void reportError(Integer errorCode) {
        // Also absent from the SDK; with no service here, errors reach the listener only through
        // this call.
        if (errorListener != null) {
            errorListener.onError(errorCode);
        }
    }

    private static List<Beacon> matching(Region region, List<Beacon> beacons) {
        List<Beacon> result = new ArrayList<Beacon>();

        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                result.add(beacon);
            }
        }

        return result;
    }
}
