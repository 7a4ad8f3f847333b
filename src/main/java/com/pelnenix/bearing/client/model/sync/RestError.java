/*
 * Describes a sync API error body as an ordered map of four property names to value types and
 * gives typed getters and setters that read and write those properties through the inherited put
 * and getAs accessors.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An error body of the sync API, {"rest_error": {"status", "code", "message", "details"}}, read by
 * ObjectJSONSerializer. It is never stored.
 */
public class RestError extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // A new map is built on every call, so callers never share one instance, and insertion
        // order fixes the order status, code, message, details.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put("status", Integer.class);
        toReturn.put("code", String.class);
        toReturn.put("message", String.class);
        toReturn.put("details", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole map just to return its keys, which keep that same order.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Returns null for any name other than the four listed above.
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * @return the HTTP status the server reported, or 0
     */
    public int getStatus() {
        return getAsIntPrimitive("status");
    }

    public void setStatus(Integer status) {
        put("status", status);
    }

    public String getCode() {
        return getAsString("code");
    }

    public void setCode(String code) {
        put("code", code);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public String getDetails() {
        return getAsString("details");
    }

    public void setDetails(String details) {
        put("details", details);
    }

    @Override
    public String toString() {
        // Prints the four properties in the same order as the property map.
        return "RestError " + getFormattedValues("status", "code", "message", "details");
    }
}
