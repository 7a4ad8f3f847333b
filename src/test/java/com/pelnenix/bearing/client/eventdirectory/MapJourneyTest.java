/*
 * Exercises the maps of the downloaded summit on the guide that SummitJourney provides. open taps
 * a launch button, and show builds MapDispatchActivity from the resulting intent and waits until
 * the fragment tagged "centerFragment" has its extended map. tapPin repeats close, pan and tap on
 * that map until the named popup appears; imagePoint converts image pixels to LatLng for image
 * maps. Rows in popups and lists start detail pages, which detail builds and waits on until the
 * detail list has an adapter. Every wait polls through EventJourney.waitUntil with its own
 * timeout.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.map.BaseExtendedMapFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.model.Map;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The maps of the downloaded Harbour Tech Summit, opened from the guide home and from
 * detail pages; pins open their popups.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJourneyTest extends SummitJourney {
    /**
     * Key of the summit, used here to find its tile directory on the device.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    /** The Venue Map downloads and unpacks its tiles and shows its pins; the Area Map its points. */
    @Test
    public void venueMapUnpacksItsTilesAndShowsItsPinsAndTheAreaMapItsPoints() throws Exception {
        final ActivityController<MapDispatchActivity> venue = open("Venue Map");
        // The tile folder is the summit's tile base directory for the map record "map-floor-plan",
        // resolved to a full local path, plus "tiles100".
        final File tiles = new File(FilesystemUtil.getFullLocalPathFor(
                Map.findFirstByOid(Map.class, "map-floor-plan").getFullTileBaseDir(SUMMIT)), "tiles100");
        // Ready once the folder holds exactly eight entries and no fragment tagged "map_dialog"
        // remains. The 60 s timeout leaves room for downloading and unpacking.
        EventJourney.waitUntil("the tiles on the device", () -> tiles.list() != null && tiles.list().length == 8
                && venue.get().getSupportFragmentManager().findFragmentByTag("map_dialog") == null, 60000);
        assertEquals("Floor Plan", venue.get().getTitle().toString());
        // Image pins are given in pixels of the image and turned into map coordinates; (128, 256)
        // is the pixel where this pin sits.
        tapPin(venue, imagePoint(128, 256), "Registration Desk");
        tapPin(venue, imagePoint(512, 112), "Coffee Bar");
        tapPin(venue, imagePoint(864, 384), "Speaker Lounge");

        ActivityController<MapDispatchActivity> area = open("Area Map");
        assertEquals("Convention Center", area.get().getTitle().toString());
        // Area map pins use geographic coordinates. The same point for Main Hall is checked as the
        // camera target in the third test.
        tapPin(area, new LatLng(42.3467, -71.0420), "Main Hall");
        tapPin(area, new LatLng(42.3469, -71.0425), "Harbor Room");
        tapPin(area, new LatLng(42.3465, -71.0417), "Workshop Lab");
        tapPin(area, new LatLng(42.3462, -71.0430), "Expo Floor");
    }

    /** A pin's popup lists the sessions and exhibitors at its location; a row opens its detail. */
    @Test
    public void pinPopupListsTheItemsAtItsLocationAndARowOpensItsDetail() throws Exception {
        ActivityController<MapDispatchActivity> area = open("Area Map");
        tapPin(area, new LatLng(42.3462, -71.0430), "Expo Floor");
        // Tapping the popup's title inside the map view opens the list of items at that location.
        EventJourney.click(area.get().findViewById(R.id.map), "Expo Floor");
        Intent items = shadowOf(area.get()).getNextStartedActivity();
        // The host names the kind of list, while the location and map oids travel as extras, not
        // in the URI.
        assertEquals("itemsAtLocation", items.getData().getHost());
        assertEquals("loc-expo-floor", items.getStringExtra("location_oid"));
        assertEquals("map-venue", items.getStringExtra("map_oid"));

        assertEquals(CustomListActivity.class.getName(), EventJourney.resolve(items));
        ActivityController<CustomListActivity> list = Robolectric.buildActivity(CustomListActivity.class, items).setup();
        final ListView rows = (ListView) list.get().findViewById(android.R.id.list);
        EventJourney.waitUntil("the items at the Expo Floor", () -> EventJourney.texts(rows).contains("Anchor Security"), 10000);
        // Laid out tall enough for the rows to become children, so the containsAll check and the
        // loop below can see them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 6000);
        assertTrue(EventJourney.texts(rows).toString(), EventJourney.texts(rows).containsAll(Arrays.asList(
                "Registration and breakfast", "Lunch", "Anchor Security", "Lighthouse Analytics")));
        // A child index counts only the shown rows, so the click position is the first visible
        // position plus the index; the id passed is 0.
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Clicking the matching row starts its detail; if the text matched more than one
            // child, each of them would be clicked.
            if (EventJourney.texts(rows.getChildAt(i)).contains("Anchor Security")) {
                rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
            }
        }
        // The next started intent is the detail for that exhibitor row, confirmed by its title in
        // the detail list.
        ActivityController<DetailActivity> anchor = detail(shadowOf(list.get()).getNextStartedActivity());
        assertTrue(EventJourney.texts(EventJourney.detailList(anchor.get())).contains("Anchor Security"));
    }

    /** From a session's location, its page's map opens the venue map at that location, with its popup. */
    @Test
    public void locationOfASessionOpensTheMapAtThatLocation() throws Exception {
        guide.get().navigateToLaunchItem("nx://detail?tableName=activities&oid=act-opening-keynote", null);
        EventJourney.idle();
        ActivityController<DetailActivity> session = detail(shadowOf(guide.get()).getNextStartedActivity());
        // Tapping the session's location row opens the location's own detail page.
        EventJourney.click(EventJourney.detailList(session.get()), "Main Hall");
        ActivityController<DetailActivity> location = detail(shadowOf(session.get()).getNextStartedActivity());
        // The map sits inside the detail list; a tap near its top left corner is enough to trigger
        // it.
        View locationMap = EventJourney.detailList(location.get()).findViewById(R.id.map);
        tap(locationMap, new Point(10, 10));
        Intent showOnMap = shadowOf(location.get()).getNextStartedActivity();
        // The tap opens another detail page, not the map directly; that page, once set up, starts
        // the map itself.
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(showOnMap));
        ActivityController<DetailActivity> mapLink = Robolectric.buildActivity(DetailActivity.class, showOnMap).setup();
        Intent mapIntent = shadowOf(mapLink.get()).getNextStartedActivity();
        assertEquals(MapDispatchActivity.class.getName(), EventJourney.resolve(mapIntent));

        final ActivityController<MapDispatchActivity> map = show(mapIntent);
        assertEquals("Convention Center", map.get().getTitle().toString());
        // Opening the map from a location shows that location's popup without any tap.
        EventJourney.waitUntil("the popup of the Main Hall", () -> EventJourney.texts(map.get().findViewById(R.id.map)).contains("Main Hall"), 10000);
        LatLng centre = fragment(map).getExtendedMap().getCameraPosition().target;
        // The camera centre matches the Main Hall coordinates within 1e-6 degrees, so the map
        // opened centred on that location.
        assertEquals(42.3467, centre.latitude, 1e-6);
        assertEquals(-71.0420, centre.longitude, 1e-6);
    }

    /** A detail page of the intent, once its list is shown. */
    private static ActivityController<DetailActivity> detail(Intent intent) throws Exception {
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(intent));
        final ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // Ready once the detail list exists and has an adapter; polled for up to 10 s.
        EventJourney.waitUntil("the page of " + intent.getData(), () -> EventJourney.detailList(detail.get()) != null
                && EventJourney.detailList(detail.get()).getAdapter() != null, 10000);
        return detail;
    }

    /** Taps the guide home's launch button of that name and shows the map it opens. */
    private ActivityController<MapDispatchActivity> open(String launchButton) throws Exception {
        Intent intent = EventJourney.tapLaunchButton(guide.get(), launchButton);
        // Asserted first, because buildActivity would build MapDispatchActivity whatever the
        // intent targets.
        assertEquals(MapDispatchActivity.class.getName(), EventJourney.resolve(intent));
        return show(intent);
    }

    private static ActivityController<MapDispatchActivity> show(Intent intent) throws Exception {
        final ActivityController<MapDispatchActivity> map = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup();
        // Both the fragment and its extended map are awaited before any camera or projection call
        // is made on them.
        EventJourney.waitUntil("the map", () -> fragment(map) != null && fragment(map).getExtendedMap() != null, 10000);
        EventJourney.idle();
        return map;
    }

    private static BaseExtendedMapFragment fragment(ActivityController<MapDispatchActivity> map) {
        // The fragment is found by its tag, and the lookup returns null until the fragment is
        // added, which the wait in show allows for.
        return (BaseExtendedMapFragment) map.get().getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The point of an image map at pixel (x, y) of its image. */
    private static LatLng imagePoint(int x, int y) {
        // MapPoint holds image pixels; mapPointToLatLng turns them into the coordinate space that
        // the map's camera and projection use.
        return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
    }

    private static void tap(View view, Point at) {
        // A down and an up at the same point, 50 ms apart and sharing one down time, read as a
        // single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        EventJourney.idle();
    }

    /** Pans the map to the point and taps it there until the map shows the popup of that name. */
    private static void tapPin(ActivityController<MapDispatchActivity> map, final LatLng point, final String name) throws Exception {
        final View mapView = map.get().findViewById(R.id.map);
        EventJourney.waitUntil("the popup of " + name, () -> {
            // a tap on the empty lower corner closes the popup shown; the pin is panned into view
            tap(mapView, new Point(2, mapView.getHeight() - 2));
            fragment(map).getExtendedMap().moveCamera(CameraUpdateFactory.newLatLng(point));
            EventJourney.idle();
            // The screen point is taken from the projection after the camera move, so it matches
            // where the pin now sits.
            tap(mapView, fragment(map).getExtendedMap().getProjection().toScreenLocation(point));
            // True only once the popup shows the name. Otherwise the whole close, pan and tap
            // sequence runs again until the 10 s run out.
            return EventJourney.texts(mapView).contains(name);
        }, 10000);
    }
}
