/*
 * Represents a beacon trigger row of the "beacon_triggers" table as a property map on SyncObject:
 * the declared names and types drive both propertyNames and propertyType, and each setter writes
 * one of those keys. Three audit dates are declared as UTC columns and stored with putUTC, while
 * the start and end dates go through putEventTimeZone instead. The nested Type enum sorts an
 * action URI into URL, organization, activity, notification or unsupported actions.
 */
package com.pelnenix.bearing.client.model;

import android.net.Uri;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass map comes first, so its columns keep their leading positions in this
        // insertion-ordered map and the trigger columns follow in the order written here.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("proximity", String.class);
        toReturn.put("beacon_id_uuid", String.class);
        toReturn.put("beacon_id_major", Integer.class);
        toReturn.put("beacon_id_minor", Integer.class);
        toReturn.put("start_at", Date.class);
        toReturn.put("end_at", Date.class);
        toReturn.put("url", String.class);
        toReturn.put("notify_when", String.class);
        toReturn.put("created_at", Date.class);
        toReturn.put("updated_at", Date.class);
        toReturn.put("last_sync", Date.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNamesForUTCDateColumns() {
        // start_at and end_at are left out on purpose: their setters store them in the event time
        // zone, so only the three audit dates are UTC.
        HashSet<String> toReturn = new HashSet<String>();
        toReturn.add("created_at");
        toReturn.add("updated_at");
        toReturn.add("last_sync");
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds a fresh map on each call, so names and types always come from the same source of
        // truth.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }
    
    @Override
    public void setOid(String oid) {
        put("oid", oid);
    }
    
    public void setName(String name) {
        put("name", name);
    }

    public void setStartAt(Date startAt) {
        // Uses the event time zone rather than UTC, matching the absence of this key from
        // propertyNamesForUTCDateColumns.
        putEventTimeZone("start_at", startAt);
    }

    public void setEndAt(Date endAt) {
        putEventTimeZone("end_at", endAt);
    }

    public void setProximity(String proximity) {
        put("proximity", proximity);
    }

    public void setBeaconIdUuid(String beaconIdUuid) {
        put("beacon_id_uuid", beaconIdUuid);
    }

    public void setBeaconIdMajor(Integer beaconIdMajor) {
        put("beacon_id_major", beaconIdMajor);
    }

    public void setBeaconIdMinor(Integer beaconIdMinor) {
        put("beacon_id_minor", beaconIdMinor);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setNotifyWhen(String notifyWhen) {
        put("notify_when", notifyWhen);
    }

    @Override
    public void setCreatedAt(Date date) {
        // Stored as UTC, which keeps it in step with its entry in propertyNamesForUTCDateColumns.
        putUTC("created_at", date);
        
    }

    @Override
    public void setUpdatedAt(Date date) {
        putUTC("updated_at", date);
        
    }

    @Override
    public void setLastSync(Date date) {
        putUTC("last_sync", date);
        
    }
    
    
    /*
     * Beacon Action Helpers
     */
    public enum Type {
        ACTIVITY_ACTION("ActivityAction"),
        ORGANIZATION_ACTION("OrganizationAction"),
        URL_ACTION("UrlAction"),
        NOTIFICATION_ACTION("NotificationAction"),
        UNSUPPORTED_ACTION("UnsupportedAction");
        
        /**
         * The string form of the action type, returned by getValue.
         */
        String value;
        private Type(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public static Type typeForUri(Uri uri) {
            Type toReturn = Type.UNSUPPORTED_ACTION;
            if (uri == null) {
                return toReturn;
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                return Type.URL_ACTION;
            } else if ("nx".equals(uri.getScheme()) && "detail".equals(uri.getAuthority())) {
                String tableName = uri.getQueryParameter("tableName");
                
                // A detail URI without a tableName query parameter, or with any table other
                // than the two below, yields UNSUPPORTED_ACTION.
                if ("organizations".equals(tableName)) {
                    return Type.ORGANIZATION_ACTION;
                } else if ("activities".equals(tableName)) {
                    return Type.ACTIVITY_ACTION;
                }
            } else if ("beaconNotification".equals(uri.getAuthority())) {
                return Type.NOTIFICATION_ACTION;
            }
            return toReturn;
        }
        
    }
    
}
