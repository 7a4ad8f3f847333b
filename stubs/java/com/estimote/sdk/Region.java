// Stand-in for the Estimote SDK (0.x API): a region is a value (identifier plus the UUID/major/minor
// filter, null meaning "any"); two regions with the same four fields are equal.
package com.estimote.sdk;

import java.util.Locale;

/**
 * Not Parcelable here, unlike the SDK's Region, so it cannot be put in an Intent or Bundle.
 */
public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    /**
     * The UUID is kept in lower case, so filters that differ only in case are the same region.
     */
    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID == null ? null : proximityUUID.toLowerCase(Locale.US);
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * True when the beacon passes every non-null part of the filter.
     */
    boolean matches(Beacon beacon) {
        return beacon != null
                && (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Region)) {
            return false;
        }
        Region other = (Region) o;
        return same(identifier, other.identifier) && same(proximityUUID, other.proximityUUID)
                && same(major, other.major) && same(minor, other.minor);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (proximityUUID != null ? proximityUUID.hashCode() : 0);
        result = 31 * result + (major != null ? major.hashCode() : 0);
        result = 31 * result + (minor != null ? minor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
