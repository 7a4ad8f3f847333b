/*
 * Drives a whole app start under Robolectric in a fixed order. The server starts first, then the
 * launcher activity, then the start-up service and its worker. Next it waits until the screen
 * stops changing, and only then dumps the texts and takes the screenshot. Robolectric records
 * started services and posted work without running them, so each stage is pushed along by hand.
 */
package com.pelnenix.bearing.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.server.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README, "Start"): starts the replacement server, then the app as a launcher starts it
 * on a fresh install, under Robolectric; prints the texts on screen and saves a screenshot as
 * target/launcher-run.png. Not a test (no Test suffix), so mvn verify skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the run follows whatever activity
        // the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // the idle then runs what those steps posted to the main looper.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The start-up task, as Android runs an IntentService: onCreate, onStartCommand, onHandleIntent on its worker.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            // Every recorded startService intent is taken off Robolectric's queue here, but only
            // StartupService is actually run.
            if (StartupService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(StartupService.class, service).create().startCommand(0, 1);
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread IntentService[name]. onStartCommand only
            // queued the intent there, so idling that looper is what runs onHandleIntent.
            if (looper.getThread().getName().equals("IntentService[StartupService]")) {
                shadowOf(looper).idle();
            }
        }

        // The lists load on background threads; the main looper runs what they deliver.
        View decor = activity.getWindow().getDecorView();
        String screen = "";
        // Waits for the visible text to hold still. Each 100 ms step sleeps so loader threads
        // progress, advances the main looper clock by as much, and resets quiet on any change.
        // After the last change, 19 more unchanged steps follow (about 1.9 s), and a screen empty
        // throughout ends after 20.
        for (long quiet = 0; quiet < 2000; quiet += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = texts(decor, new StringBuilder()).toString();
            if (!now.equals(screen)) {
                screen = now;
                quiet = 0;
            }
        }
        System.out.println("Texts on screen:\n" + screen);

        // Uses the decor's laid-out size, which must be non-zero for createBitmap; native graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher-run.png");
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
        ReplacementServer.stop();
    }

    /**
     * Walks the views depth-first in child order. Each shown, non-empty TextView adds its text,
     * indented, on its own line; isShown also needs every ancestor visible.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
