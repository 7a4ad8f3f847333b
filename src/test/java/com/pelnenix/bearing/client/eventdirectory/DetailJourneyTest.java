package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.server.ReplacementServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 11, jobs 1-2: detail pages opened from the guide of the downloaded Harbour Tech Summit.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJourneyTest {
    private EventJourney journey;
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        ActivityController<EventDirectoryController> directory = journey.launch();
        guide = journey.openSplash(journey.download(directory, "Harbour Tech Summit"));
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void probe() throws Exception {
        final ActivityController<DetailActivity> detail = open("nx://detail?tableName=activities&oid=act-scaling-pipelines");
        EventJourney.waitUntil("the page", () -> texts(detail.get()).size() > 3, 10000);
        System.out.println("PROBE " + texts(detail.get()));
        for (String url : new String[] {"nx://detail?tableName=people&oid=per-maya-chen", "nx://detail?tableName=organizations&oid=org-tidewater",
                "nx://detail?tableName=locations&oid=loc-main-hall", "nx://detail?tableName=pages&oid=page-about"}) {
            final ActivityController<DetailActivity> d = open(url);
            EventJourney.waitUntil("the page", () -> texts(d.get()).size() > 1, 10000);
            System.out.println("PROBE " + url + " " + texts(d.get()));
        }
    }

    private ActivityController<DetailActivity> open(String url) {
        guide.get().navigateToLaunchItem(url, null);
        EventJourney.idle();
        Intent next = shadowOf(guide.get()).getNextStartedActivity();
        assertNotNull(url, next);
        EventJourney.assertStarts(DetailActivity.class, new Intent(next).setClassName(journey.app, journey.app.getPackageManager().resolveActivity(next, 0).activityInfo.name));
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, next).setup();
        EventJourney.idle();
        return c;
    }

    static List<String> texts(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.view_detail_main_recyclerview);
        List<String> out = new ArrayList<>();
        if (list == null || list.getAdapter() == null) return out;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        collect(list, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
