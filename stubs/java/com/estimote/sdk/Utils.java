// Stand-in for the Estimote SDK (0.x API): proximity is estimated from the beacon's measured power and
// RSSI with the log-distance path-loss model, then bucketed the way the SDK names the zones.
package com.estimote.sdk;

/**
 * Only computeProximity is public here; the SDK's Utils also offers computeAccuracy, which returns
 * its own distance estimate.
 */
public class Utils {

    /**
     * Free-space path-loss exponent: the signal falls by 20 dB for every tenfold distance.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    /**
     * Upper bounds, in metres, of the IMMEDIATE and NEAR zones.
     */
    private static final double IMMEDIATE_MAX_METRES = 0.5;
    private static final double NEAR_MAX_METRES = 3.0;

    public enum Proximity {
        UNKNOWN,
        IMMEDIATE,
        NEAR,
        FAR
    }

    private Utils() {
    }

    /**
     * IMMEDIATE under 0.5 m, NEAR up to 3 m, FAR beyond. UNKNOWN when there is no usable reading: a
     * null beacon, an RSSI or measured power of 0, or a positive value (both are negative dBm).
     */
    public static Proximity computeProximity(Beacon beacon) {
        double distance = estimateDistance(beacon);

        if (distance < 0) {
            return Proximity.UNKNOWN;
        } else if (distance < IMMEDIATE_MAX_METRES) {
            return Proximity.IMMEDIATE;
        } else if (distance <= NEAR_MAX_METRES) {
            return Proximity.NEAR;
        }

        return Proximity.FAR;
    }

    /**
     * Distance in metres, or -1 when it cannot be estimated. The measured power is the RSSI at 1 m,
     * so d = 10 ^ ((measuredPower - rssi) / (10 * n)): equal values give 1 m, every 6 dB weaker
     * doubles it.
     */
    private static double estimateDistance(Beacon beacon) {
        if (beacon == null || beacon.getRssi() >= 0 || beacon.getMeasuredPower() >= 0) {
            return -1;
        }

        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }
}
