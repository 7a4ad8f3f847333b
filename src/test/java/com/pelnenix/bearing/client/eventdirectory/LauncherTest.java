package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.startup.StartupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The program starts as a user starts it: the launcher from the manifest, on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void freshInstallStartsTheStartupTask() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(EventDirectoryController.class.getName(), launch.getComponent().getClassName());

        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        boolean startup = false;
        while (service != null) {
            startup |= StartupService.class.getName().equals(service.getComponent().getClassName());
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(true, startup);
    }

    @Test
    public void freshInstallRunsToTheEventDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));

        Intent service = shadowOf(app).getNextStartedService();
        while (!StartupService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // As Android runs an IntentService: onCreate, onStartCommand, then onHandleIntent on its worker thread.
        Robolectric.buildIntentService(StartupService.class, service).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[StartupService]")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        assertFalse(StartupService.startupTaskNeeded());
        Fragment directory = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(directory instanceof EventDirectoryFragment);
        assertTrue(directory.isResumed());
        // The lists load on background threads; with no server each comes out empty. The past
        // list starts loading when its tab is chosen.
        List<Fragment> lists = directory.getChildFragmentManager().getFragments();
        assertEquals(2, lists.size());
        waitForEmptyState(lists.get(0));
        TabLayout tabs = (TabLayout) directory.getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.event_directory_tabs);
        tabs.getTabAt(1).select();
        waitForEmptyState(lists.get(1));
        for (Fragment list : lists) {
            TextView title = (TextView) list.getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.empty_state_title);
            assertEquals(app.getString(com.pelnenix.bearing.R.string.directory_event_list_empty_set_title), title.getText().toString());
        }
    }

    private static void waitForEmptyState(Fragment list) throws InterruptedException {
        View empty = list.getView().findViewById(android.R.id.empty);
        long deadline = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
