/*
 * Splash activity for one event. onCreate settles which event to show, from the saved state or the
 * intent through ActiveEventHelper, else the selected one, then fills in the name and the themed
 * splash image; it finishes when there is no event. onStart posts openEventGuide on a main-thread
 * Handler and onStop removes it, so the guide opens only while the splash is visible.
 * openEventGuide makes the event the selected one if needed, hands the incoming extras plus the
 * event to EventGuideController and closes the splash. ActiveEventHelper reads and writes the
 * event through getActiveEvent and setActiveEvent.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * Opening screen of an event: shows the event theme's splash image (and the event name) for a
 * moment, then opens the event guide (EventGuideController) with the event and the extras this
 * screen was started with, and closes. The event comes from the extra
 * "com.pelnenix.activeEvent", else the selected event. Started as
 * {@code nx://eventSplashForScreenShots} it stays on the splash, for store screenshots.
 */
public class SplashController extends AViewController implements ActiveEventHelper.IActiveEventContext {

    private static final String TAG = SplashController.class.getSimpleName();

    /**
     * How long the splash shows before the guide opens.
     */
    static final long SPLASH_DURATION_MILLIS = 1500;

    private static final String SCREENSHOTS_HOST = "eventSplashForScreenShots";

    private Event event;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there,
     * where an activity can be started.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks in onStop cancels exactly what onStart posted.
     */
    private final Runnable openEventGuide = new Runnable() {
        @Override
        public void run() {
            openEventGuide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event is known before super.onCreate inflates the layout, so the themed resources
        // are those of this event.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // Fallback when neither the saved state nor the intent named an event; the result may
        // still be null, which is handled once the layout is set up.
        if (event == null) {
            event = Event.getSelectedEvent();
        }

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // After this early finish, onStart's null check keeps the timer from being posted.
        if (event == null) {
            CCLogger.warn(TAG, "onCreate", "no event to open");
            finish();
            return;
        }

        TextView nameView = (TextView) findViewById(R.id.splash_controller_event_name);
        if (nameView != null) {
            nameView.setText(event.getName());
        }
        showSplashImage((ImageView) findViewById(R.id.splash_controller_image));
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.splash_controller;
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delay starts again when the user comes back to a splash left in the background.
        if (event != null && !isForScreenshots()) {
            handler.postDelayed(openEventGuide, SPLASH_DURATION_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this, a splash sent to the background would still open the guide while hidden.
        handler.removeCallbacks(openEventGuide);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the event so that initActiveEvent in a recreated activity restores the same one.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    boolean isForScreenshots() {
        Uri data = getIntent().getData();
        // Only the host is compared, ignoring case; the scheme and path are not checked, so any
        // uri with that host keeps the splash on screen.
        return data != null && SCREENSHOTS_HOST.equalsIgnoreCase(data.getHost());
    }

    /**
     * Opens the event guide on the event and closes the splash.
     */
    void openEventGuide() {
        // Keeps a runnable that fires after the activity began closing from opening the guide a
        // second time.
        if (isFinishing()) {
            return;
        }
        // Selecting the event again would announce an event change that did not happen.
        if (event.getOid() != null && !event.getOid().equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(event);
        }

        Intent intent = new Intent(this, EventGuideController.class);
        // Extras such as a url to open next are passed on to the guide.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Put after the copied extras, so these two keys always hold this event even if the
        // incoming extras had their own.
        intent.putExtra("com.pelnenix.activeEvent", event);
        intent.putExtra("eventOid", event.getOid());
        startActivity(intent);
        // Must follow startActivity so that it replaces the default transition of this switch.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * The theme's splash for the device and orientation; nothing when the theme has none.
     */
    private void showSplashImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        String key;
        // Phones always use the 16x9 image whatever the orientation; tablets pick one by their
        // current orientation.
        if (!ApplicationDelegate.isTablet()) {
            key = "phone_16x9_splash";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            key = "tablet_4x3_landscape_splash";
        } else {
            key = "tablet_4x3_portrait_splash";
        }

        JSONObject imageJson = ResourceProxy.getThemedImageJsonForKey(key);
        Resources resources = getResources();
        // Both checks must pass; a key missing from the theme, or resources that are not themed,
        // hide the image view.
        if (imageJson != null && resources instanceof IThemedResources) {
            ThemedLoadable loadable = new ThemedLoadable(imageJson);
            // An image still downloading is put into the view when it arrives.
            Drawable drawable = ((IThemedResources) resources).getDrawable(loadable, imageView);
            // A null drawable leaves whatever image the layout set, and the view is still made
            // visible.
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
