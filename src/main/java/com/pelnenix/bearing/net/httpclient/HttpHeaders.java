/*
 * Stores headers in a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so lookups and
 * replacements ignore case, and keySet and toString list the names in case-insensitive
 * alphabetical order. Writers go through set or setAll, which always leave exactly one value per
 * name. A list returned by get stays tied to the list it came from, which a later set replaces
 * rather than changes.
 */
package com.pelnenix.bearing.net.httpclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * HTTP headers: each name maps to a list of values. Names are compared without regard to case, as
 * HTTP requires, so get("content-type") finds a header stored as "Content-Type". The key set
 * holds each name as it was first stored.
 */
public class HttpHeaders {

    /**
     * Value of the "PelneNix-Release" request header that every client sends: the release of the
     * server API this client is written against.
     */
    public static final String PELNENIX_RELEASE_VALUE = "5.31";

    /**
     * With this comparator "Accept" and "accept" are the same key; comparing a null key would
     * throw, which is why set and get turn null names away first.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public HttpHeaders() {
    }

    /**
     * Replaces all values of the header with the single given value. A null name is ignored.
     */
    public void set(String name, String value) {
        if (name == null) {
            return;
        }
        // The capacity is 1 because set always stores exactly one value; a null value is kept as
        // that one element, so getFirst then returns null even though the header exists.
        List<String> values = new ArrayList<String>(1);
        values.add(value);
        // remove first so that the name is stored in the spelling given now
        headers.remove(name);
        headers.put(name, values);
    }

    /**
     * Calls {@link #set(String, String)} for every entry of the map; a null map is ignored.
     */
    public void setAll(Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return the values of the header, or null when there is no such header
     */
    public List<String> get(String name) {
        if (name == null) {
            return null;
        }
        List<String> values = headers.get(name);
        // The list is wrapped so callers cannot add values behind set's back; the view still
        // shares the stored list.
        return values == null ? null : Collections.unmodifiableList(values);
    }

    /**
     * @return the first value of the header, or null when there is no such header
     */
    public String getFirst(String name) {
        List<String> values = get(name);
        // Through set the list is never empty, since set always stores one value; this check still
        // keeps getFirst from throwing on an empty list.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public Set<String> keySet() {
        // The set is unmodifiable because removing a name through a key set would otherwise write
        // through to the map.
        return Collections.unmodifiableSet(headers.keySet());
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
