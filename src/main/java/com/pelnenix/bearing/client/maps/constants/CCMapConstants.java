package com.pelnenix.bearing.client.maps.constants;

/**
 * Names shared by the map classes: the local broadcasts a map download sends, and the extra that
 * names the map they are about.
 */
public interface CCMapConstants {

    /**
     * Sent when a map's tiles are unpacked and ready to show.
     */
    String ACTION_MAP_READY = "com.pelnenix.MAP_READY";

    /**
     * Sent while a map's tiles download.
     */
    String ACTION_MAP_PROGRESS = "com.pelnenix.MAP_PROGRESS";

    /**
     * Sent when a map's tiles could not be downloaded or unpacked.
     */
    String ACTION_MAP_FAILED = "com.pelnenix.MAP_FAILED";

    /**
     * Extra of the map broadcasts holding the oid of the map.
     */
    String EXTRA_MAP_OID = "oid";
}
