// Stand-in for the Estimote SDK (0.x API): no Bluetooth radio; a Beacon is one advertisement as it
// would have been heard, built by whoever reports it to BeaconManager.
package com.estimote.sdk;

public class Beacon {

    private final String proximityUUID;
    /**
     * name and macAddress have no getters here, while the SDK's Beacon offers getName and
     * getMacAddress.
     */
    private final String name;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /**
     * @param measuredPower calibrated RSSI at 1 m, in dBm (negative; 0 means not calibrated)
     * @param rssi          received signal strength, in dBm (negative; 0 means no reading)
     */
    public Beacon(String proximityUUID, String name, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "Beacon{proximityUUID=" + proximityUUID + ", name=" + name + ", macAddress=" + macAddress
                + ", major=" + major + ", minor=" + minor + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
    }
}
