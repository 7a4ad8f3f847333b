/*
 * Pins exact outputs of small utilities, with a plain Application so the app's own Application
 * class stays out of these runs.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelnenix.bearing.client.eventguide.list.multilevel.IndexedQueue;
import com.pelnenix.bearing.client.util.FullName;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the first commit's leaf classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeafRulesTest {

    @Test
    public void ratingsRoundToTheNearestHalf() {
        // 2.3 goes up to 2.5 and 2.2 down to 2, the nearer half. 3.75, midway between 3.5 and 4,
        // goes up, and whole results print without .0.
        assertEquals("2.5", NumberFormatter.formatFloat(2.3f));
        assertEquals("2", NumberFormatter.formatFloat(2.2f));
        assertEquals("4", NumberFormatter.formatFloat(3.75f));
    }

    @Test
    public void oidsAreTenCharactersOfTheOidAlphabet() {
        String oid = OidGenerator.generateOidString();
        // The oid is the assertion message, so a failure shows it; a, i, o and u never match.
        assertTrue(oid, oid.matches("[b-hj-np-tv-z0-9]{10}"));
    }

    @Test
    public void namesFollowTheDisplayOrder() {
        assertEquals("Ada Lovelace", new FullName("Ada", "Lovelace").toString());
        // Order 201 puts the last name first after a comma, and order 0 gives initials.
        assertEquals("Lovelace, Ada", new FullName("Ada", "Lovelace", 201).toString());
        assertEquals("AL", new FullName("Ada", "Lovelace", 0).toString());
        assertEquals("Ada Lovelace, PhD", new FullName("Ada", "Lovelace", null, "PhD").toString());
        // A non-null title replaces the whole name; a suffix follows the name after a comma, or
        // stands alone when there is no name.
        assertEquals("Countess", new FullName("Ada", "Lovelace", "Countess", "PhD").toString());
        assertEquals("PhD", new FullName(null, null, null, "PhD").toString());
    }

    @Test
    public void indexedQueueEvictsTheOldestKeyOnceFull() {
        IndexedQueue queue = new IndexedQueue(2);
        assertEquals(-1, queue.add(1, new JSONObject()));
        assertEquals(-1, queue.add(2, new JSONObject()));
        // At capacity 2, add returns -1 while there is room, otherwise the evicted key, here 1,
        // the oldest.
        assertEquals(1, queue.add(3, new JSONObject()));
        assertNull(queue.get(1));
        assertEquals(2, queue.size());
    }
}
