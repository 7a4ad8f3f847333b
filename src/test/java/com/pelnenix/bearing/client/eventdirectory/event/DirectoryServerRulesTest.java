/*
 * Drives the event directory lists against the replacement server. The list fragments build the
 * first-page URLs, the app's loaders fetch and page through them, and the app's HTTP client
 * fetches event records. The tests pin the windows, order, paging and search rules over the sample
 * events described above. Each test starts the server and reports a connected wifi network first,
 * and stops the server after.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.server.ReplacementServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules the event directory rests on, as the app's own directory lists load them from the replacement
 * server: the URL each list builds, its loader, the app's HTTP client over TLS to the directory's fixed name.
 * The sample data (stubs/server/data/events) has, for this app, five current or coming events (one locked),
 * four past ones (one locked), one hidden, one unpublished, and one event of another app.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryServerRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected wifi network to the app, so the loaders and client see the
        // device as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Tests that expect no server (LauncherTest) may run after these in the same JVM. */
    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void currentWindowListsRunningAndComingEventsInTimeOrderPageByPage() throws Exception {
        // No search text, so this is the whole current window.
        EventsListAsyncTaskLoader loader = currentLoader(null);
        List<LightWeightEvent> events = load(loader, true);
        assertEquals(Arrays.asList("Harbour Tech Summit", "Spring Product Forum", "Northwind Partner Days"), names(events));
        // The first page holds three events and the loader reports more pages.
        assertTrue(loader.hasMore());
        // The second event on the first page is the locked one.
        assertEquals("locked", events.get(1).getType());

        // The next page is added to what the loader already delivered, so all five current events
        // come back, the first three first.
        events = load(loader, false);
        assertEquals(Arrays.asList("Harbour Tech Summit", "Spring Product Forum", "Northwind Partner Days",
                "Coastal Health Congress", "Open Data Workshop"), names(events));
        assertFalse(loader.hasMore());
    }

    @Test
    public void pastWindowStartsAtTheLatestEventsAndGoesBackThroughPrev() throws Exception {
        EventsListAsyncTaskLoader loader = pastLoader(null);
        List<LightWeightEvent> events = load(loader, true);
        assertEquals(Arrays.asList("Summer Volunteer Meetup", "Autumn Developer Conference", "Winter Leadership Retreat"), names(events));
        assertTrue(loader.hasMore());

        // The past window pages back to a fourth, older event, Museum Night Gala, at index 3.
        events = load(loader, false);
        assertEquals("Museum Night Gala", events.get(3).getName());
        assertEquals(4, events.size());
        assertFalse(loader.hasMore());
    }

    @Test
    public void searchMatchesNameOrShortCodeWithinTheWindowAndFindsHiddenEventsOnlyByCode() throws Exception {
        // The query "forum" finds a name that holds "Forum", and "npd" finds an event by its short
        // code.
        assertEquals(Arrays.asList("Spring Product Forum"), names(load(currentLoader("forum"), true)));
        assertEquals(Arrays.asList("Northwind Partner Days"), names(load(currentLoader("npd"), true)));
        // Another app's "Harbour Trade Expo" is not in this app's directory.
        assertEquals(Arrays.asList("Harbour Tech Summit"), names(load(currentLoader("harbour"), true)));

        // A past event's name is found only when searching the past window.
        assertEquals(Arrays.asList(), names(load(currentLoader("conference"), true)));
        assertEquals(Arrays.asList("Autumn Developer Conference"), names(load(pastLoader("conference"), true)));

        // A hidden event is not found by its name, only by its short code, and is then typed
        // "hidden".
        assertEquals(Arrays.asList(), names(load(currentLoader("Riverside"), true)));
        List<LightWeightEvent> hidden = load(currentLoader("rsk-crew"), true);
        assertEquals(Arrays.asList("Riverside Sales Kickoff"), names(hidden));
        assertEquals("hidden", hidden.get(0).getType());
        // Unpublished events are never listed.
        assertEquals(Arrays.asList(), names(load(currentLoader("Board Planning"), true)));
    }

    @Test
    public void directoryInfoUrlPointsBackAtTheServerForTheEventRecord() throws Exception {
        LightWeightEvent summit = load(currentLoader(null), true).get(0);
        // The record URL must start with the replacement server's base and its events path.
        assertTrue(summit.getDirectoryInfoUrl(), summit.getDirectoryInfoUrl().startsWith("http://127.0.0.1:8089/hub/client/v3/events/"));
        JSONObject record = get(summit.getDirectoryInfoUrl() + "?short_code=");
        assertEquals(summit.getOid(), record.getJSONObject("event").getString("oid"));
        assertEquals("Harbour Tech Summit", record.getJSONObject("event").getString("name"));

        // A hidden event's record is given only with its short code, as the list sends the search text.
        String hiddenUrl = load(currentLoader("RSK-CREW"), true).get(0).getDirectoryInfoUrl();
        // Without the short code the server answers with an error, which get() turns into null.
        assertEquals(null, get(hiddenUrl));
        assertTrue(get(hiddenUrl + "?short_code=RSK-CREW").getJSONObject("event").getBoolean("is_hidden"));
    }

    private EventsListAsyncTaskLoader currentLoader(String query) {
        // The fragment is never attached; it only turns the search text into its first-page URL,
        // which the loader is built with.
        CurrentAndFutureEventsListFragment fragment = new CurrentAndFutureEventsListFragment();
        fragment.doSearch(query);
        return new CurrentAndFutureEventsListAsyncTaskLoader(app, fragment.getFirstPageUrl());
    }

    private EventsListAsyncTaskLoader pastLoader(String query) {
        PastEventsListFragment fragment = new PastEventsListFragment();
        fragment.doSearch(query);
        return new PastEventsListAsyncTaskLoader(app, fragment.getFirstPageUrl());
    }

    /**
     * Starts the loader (first page) or asks it for the next page, as the list does, and returns the events
     * it has delivered so far. The loader works on its own thread; the main looper runs its deliveries.
     */
    private List<LightWeightEvent> load(EventsListAsyncTaskLoader loader, boolean first) throws Exception {
        // Collects each delivery; if more than one arrives before the wait ends, the last one is
        // used.
        final List<List<Object>> delivered = new ArrayList<List<Object>>();
        Loader.OnLoadCompleteListener<List<Object>> listener = new Loader.OnLoadCompleteListener<List<Object>>() {
            @Override
            public void onLoadComplete(Loader<List<Object>> loader, List<Object> data) {
                delivered.add(data);
            }
        };
        // Registered with id 0 and removed after the wait, so the next load call on the same
        // loader has only its own listener.
        loader.registerListener(0, listener);
        if (first) {
            loader.startLoading();
        } else {
            loader.loadNextPage();
        }
        // The deadline is 20 seconds, written in nanoseconds as 20,000,000,000.
        long deadline = System.nanoTime() + 20000000000L;
        while (delivered.isEmpty() && System.nanoTime() < deadline) {
            // Deliveries are posted to the main looper, so it is idled until one arrives or the
            // deadline passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        loader.unregisterListener(listener);
        assertFalse("the loader delivered nothing", delivered.isEmpty());
        List<LightWeightEvent> events = new ArrayList<LightWeightEvent>();
        // The delivered list holds plain objects, so only LightWeightEvent items are kept and
        // anything else is dropped.
        for (Object item : delivered.get(delivered.size() - 1)) {
            if (item instanceof LightWeightEvent) {
                events.add((LightWeightEvent) item);
            }
        }
        return events;
    }

    /** The app's blocking client, off the main thread as the app calls it; null for an error answer. */
    private JSONObject get(final String url) throws Exception {
        FutureTask<CompassHttpResult> call = new FutureTask<CompassHttpResult>(new Callable<CompassHttpResult>() {
            @Override
            public CompassHttpResult call() {
                // synchronousGet blocks, so it runs on its own thread while the loop below keeps
                // idling the main looper until the call is done.
                return CompassHttpClient.getInstance().synchronousGet(url);
            }
        });
        new Thread(call).start();
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        CompassHttpResult result = call.get();
        // An error answer gives null; otherwise the parsed body is returned as a JSONObject.
        return result.getError() != null ? null : (JSONObject) result.getResult().getObject();
    }

    private static List<String> names(List<LightWeightEvent> events) {
        // Names in delivery order, so the assertions check order as well as content.
        List<String> names = new ArrayList<String>();
        for (LightWeightEvent event : events) {
            names.add(event.getName());
        }
        return names;
    }
}
