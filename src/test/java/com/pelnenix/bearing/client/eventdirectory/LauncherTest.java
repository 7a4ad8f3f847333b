package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.startup.StartupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
