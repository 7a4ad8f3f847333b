package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.map.BaseExtendedMapFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.model.Map;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.server.ReplacementServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 16: the maps of the downloaded Harbour Tech Summit, opened from the guide home and from
 * detail pages; pins open their popups.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJourneyTest {
    private static final String SUMMIT = "hrbrtch5mt";

    private EventJourney journey;
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        guide = journey.openSummitAs("token-of-ada");
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    /** Job 1: the Venue Map downloads and unpacks its tiles and shows its pins; the Area Map its points. */
    @Test
    public void venueMapUnpacksItsTilesAndShowsItsPinsAndTheAreaMapItsPoints() throws Exception {
        final ActivityController<MapDispatchActivity> venue = open("Venue Map");
        final File tiles = new File(FilesystemUtil.getFullLocalPathFor(
                Map.findFirstByOid(Map.class, "map-floor-plan").getFullTileBaseDir(SUMMIT)), "tiles100");
        EventJourney.waitUntil("the tiles on the device", () -> tiles.list() != null && tiles.list().length == 8
                && venue.get().getSupportFragmentManager().findFragmentByTag("map_dialog") == null, 60000);
        assertEquals("Floor Plan", venue.get().getTitle().toString());
        tapPin(venue, imagePoint(128, 256), "Registration Desk");
        tapPin(venue, imagePoint(512, 112), "Coffee Bar");
        tapPin(venue, imagePoint(864, 384), "Speaker Lounge");

        ActivityController<MapDispatchActivity> area = open("Area Map");
        assertEquals("Convention Center", area.get().getTitle().toString());
        tapPin(area, new LatLng(42.3467, -71.0420), "Main Hall");
        tapPin(area, new LatLng(42.3469, -71.0425), "Harbor Room");
        tapPin(area, new LatLng(42.3465, -71.0417), "Workshop Lab");
        tapPin(area, new LatLng(42.3462, -71.0430), "Expo Floor");
    }

    /** Taps the guide home's launch button of that name and shows the map it opens. */
    private ActivityController<MapDispatchActivity> open(String launchButton) throws Exception {
        Intent intent = EventJourney.tapLaunchButton(guide.get(), launchButton);
        assertEquals(MapDispatchActivity.class.getName(), EventJourney.resolve(intent));
        return show(intent);
    }

    private static ActivityController<MapDispatchActivity> show(Intent intent) throws Exception {
        final ActivityController<MapDispatchActivity> map = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup();
        EventJourney.waitUntil("the map", () -> fragment(map) != null && fragment(map).getExtendedMap() != null, 10000);
        EventJourney.idle();
        return map;
    }

    private static BaseExtendedMapFragment fragment(ActivityController<MapDispatchActivity> map) {
        return (BaseExtendedMapFragment) map.get().getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The point of an image map at pixel (x, y) of its image. */
    private static LatLng imagePoint(int x, int y) {
        return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
    }

    private static void tap(View view, Point at) {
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
            tap(mapView, fragment(map).getExtendedMap().getProjection().toScreenLocation(point));
            return EventJourney.texts(mapView).contains(name);
        }, 10000);
    }
}
