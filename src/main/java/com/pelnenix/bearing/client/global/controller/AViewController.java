package com.pelnenix.bearing.client.global.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.util.CCLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * This is the base view controller
 *
 * The base view controller provides common behavior for screens, like screen rotation
 * locking and the sync indicators in the action bar.
 * The child specifies the layout file.
 */
public abstract class AViewController extends BaseGameActivity implements IScreenLockable, SharedBitmapsCacheInterface {
    private static final String TAG = AViewController.class.getSimpleName();

    private RotationState rotationState;
    private OnBackPressedListener onBackPressedListener;

    private boolean activityBigSyncEnabled = false;
    public SyncIndicatorManager getSyncIndicatorManager() {
        if (syncIndicatorManager == null) {
            syncIndicatorManager = new SyncIndicatorManager();
        }
        return syncIndicatorManager;
    }
    private SyncIndicatorManager syncIndicatorManager;

    private Menu menu;

    final Bundle savedBundle = new Bundle();
    private BitmapsCacheRetainFragment bitmapsCacheFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and before any content is set,
        // or the request fails.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Subclasses return -1 to skip setting a layout here.
        if (specifyContentViewId() != -1) {
            setContentView(specifyContentViewId());
        }

        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            CCLogger.verbose(TAG, "onCreate", "search " + query);
        }

        // After recreation the saved RotationState is restored and told the current configuration.
        // Otherwise a new one is made from the current configuration.
        if (savedInstanceState != null && savedInstanceState.containsKey("rotationState")) {
            rotationState = savedInstanceState.getParcelable("rotationState");
            if (rotationState != null) {
                rotationState.onCreateFromParcel(getResources().getConfiguration());
            }
        } else {
            rotationState = new RotationState(getResources().getConfiguration());
        }

        // Applies the lock state once rotationState has been set up.
        updateLockState();

        //create the indicator manager
        syncIndicatorManager = new SyncIndicatorManager();

        Configuration config = ApplicationDelegate.getContext().getResources().getConfiguration();
        AnalyticsEngine.updateOrientation(config);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (onBackPressedListener != null) {
            //The listener returns true if it consumed the back press
            handled = onBackPressedListener.onBackPressed();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers for sync updates while visible; onStop removes the observer again, so the two
        // calls must stay paired.
        getSyncIndicatorManager().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getSyncIndicatorManager().onStop();
    }

    /*
     * Adds the progress indicator item to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The parent's return value is passed through, so the parent decides whether the menu is
        // shown.
        boolean r = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        this.menu = menu;
        inflater.inflate(R.menu.menu_progress_indicator, menu);

        // This retrieves the action bar progress bar
        MenuItem progressIndicatorMenuItem = menu.findItem(R.id.action_indeterminate_progress);
        // Gives the progress item a default action view when the menu XML supplies none.
        if (progressIndicatorMenuItem != null && progressIndicatorMenuItem.getActionView() == null) {
            progressIndicatorMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        // Now that the menu is created, we may need to change the state.
        getSyncIndicatorManager().onOptionsMenuCreated();

        return r;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Only the home/up item is handled here. Any other id returns false so subclasses or
        // fragments can handle it.
        switch (item.getItemId()) {
            case android.R.id.home:
                //Up navigation is handled like a back press
                onBackPressed();
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Retrieves the context type of an activity.
     * <p/>
     * Override this to return DBContextType.EVENT in activities that use the event resources.
     *
     * @return the context type of the activity
     */
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    public Resources getResources() {
        // Every resource lookup in this activity goes through the DB context, so overriding
        // getDBContextType changes all colors and strings.
        return this.getResources(getDBContextType());
    }

    @Override
    public BitmapsCacheRetainFragment getSharedBitmapsCache() {
        // Created lazily and never while finishing. The cache is keyed by the selected event oid,
        // or "appTheme" when no event is selected.
        if (null == bitmapsCacheFragment && !isFinishing()) {
            String theme = null != Event.getSelectedEventOid() ?
                    Event.getSelectedEventOid() :
                    "appTheme";
            bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(
                    getSupportFragmentManager(),
                    theme,
                    this);
        }
        return bitmapsCacheFragment;
    }

    public void disableScreenRotation() {
        ScreenLocker.disableScreenRotation(this);
    }

    public void enableScreenRotation() {
        ScreenLocker.enableScreenRotation(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always saved, so onCreate finds the "rotationState" key after recreation.
        outState.putParcelable("rotationState", rotationState);

        // If savedBundle is not empty, save the contents.
        if (!savedBundle.isEmpty()) {
            outState.putBundle("saved_bundle", savedBundle);
        }
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    public int getActionBarBackgroundColor() {
        // Event screens use the event's nav bar colors; all other screens use the app navigation
        // colors.
        return getDBContextType() == DBContext.DBContextType.EVENT ? getResources().getColor(R.color.nav_bar_background) : getResources().getColor(R.color.app_navigation_bar_color);
    }

    public int getActionBarTitleColor() {
        return getDBContextType() == DBContext.DBContextType.EVENT ? getResources().getColor(R.color.nav_bar_text) : getResources().getColor(R.color.app_navigation_bar_text_color);
    }

    /**
     * Layout resource for setContentView, or -1 for none.
     */
    protected abstract int specifyContentViewId();

    /**
     * This handles all the code for showing the state of sync in the action bar.
     */
    public class SyncIndicatorManager implements Observer {

        /**
         * Last sync state seen; 0 and any value not handled in updateState hide both indicators.
         */
        int state = 0;

        /**
         * Adds the manager as an observer of the sync handler.
         */
        public void onStart() {

            // Pushes the current state first so the indicators are correct before any notification
            // arrives.
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            // init the sync state, even if it's not syncing
            if (syncHandler != null) {
                update(syncHandler.getObservable(), false);
            }

            if (syncHandler != null) {
                syncHandler.getObservable().addObserver(this);
            }
        }

        /**
         * Removes the manager as an observer of the sync handler.
        */
        public void onStop() {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            if (syncHandler != null) {
                syncHandler.getObservable().deleteObserver(this);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Use the sync observable to get the state manager
            SyncObservable syncObservable = (SyncObservable)observable;

            // If the state has changed
            if (state != syncObservable.getSyncState()) {
                // Update the state
                state = syncObservable.getSyncState();
                // Update the view
                updateState();
            }
        }

        /**
         * This callback exists here because this manager can be notified, and respond before
         * the menuitems are available.
         * So in order to reflect the state of sync after the menuitems become available,
         * that state must be updated when the menuitems become available.
         */
        public void onOptionsMenuCreated() {
            updateState();
        }

        /**
         * Update the state of the indeterminate progress spinner and the custom progress spinner.
         */
        private void updateState() {
            // State 1 shows only the small spinner. States 2 to 4 switch to the big bar with their
            // own look. State 5 leaves the small spinner as it was and lets configureBigSyncState
            // report the failure.
            switch (state) {
                case 1:
                    // When it's the indeterminate state, make sure the big sync bar is retracted.
                    hideBigSyncBar();
                    showProgressBarIndeterminateOnActionBar();
                    break;
                case 2:
                case 3:
                case 4:
                    hideProgressBarIndeterminateOnActionBar();
                    showBigSyncBar();
                    configureBigSyncState(state);
                    break;
                case 5:
                    configureBigSyncState(state);
                    break;
                default:
                    hideBigSyncBar();
                    hideProgressBarIndeterminateOnActionBar();
                    break;
            }
        }
    }

    /**
     * This simple check examines the state of the top menu ActionBar, and if the search
     * menu item is expanded.
     *
     * @return boolean
     */
    public boolean isSearchViewExpanded() {
        // Returns false before the menu exists or when the menu has no search item.
        boolean expanded = false;
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_search);
            expanded = menuItem != null && MenuItemCompat.isActionViewExpanded(menuItem);
        }
        return expanded;
    }

    /**
     * Brings up the indeterminate progress bar.
     */
    public void showProgressBarIndeterminateOnActionBar() {
        // Does nothing until onCreateOptionsMenu has stored the menu; onOptionsMenuCreated then
        // reapplies the state.
        if(menu!=null){
            MenuItem progessMenuItem = menu.findItem(R.id.action_indeterminate_progress);
            if (progessMenuItem != null ) {
                progessMenuItem.setVisible(true);
            }
        }
    }

    /*
     * Hides the indeterminate progress bar.
     */
    public void hideProgressBarIndeterminateOnActionBar(){
        if(menu!=null){
            MenuItem progessMenuItem = menu.findItem(R.id.action_indeterminate_progress);
            if (progessMenuItem != null ) {
                progessMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Changes the Spinner drawable used for the custom progress bar at the top.
     */
    public void setSpinnerResource(int drawableId, View view){
        if (null != view) {
            ImageView spinnerView = (ImageView) view.findViewById(R.id.big_sync_progress_spinner);
            if (spinnerView != null) {
                spinnerView.setImageResource(drawableId);
            }
        }
    }

    /**
     * Configures the custom progress bar based on the current big sync state. Hides it for the
     * error and unknown states.
     *
     * @param state - The current sync state
     */
    public void configureBigSyncState(int state) {

        // Returns silently when there is no action bar, custom view or spinner, so a state change
        // can be dropped before showBigSyncBar has run.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null) {
            return;
        }

        // Configure the new state of the custom actionbar.
        View actionbarCustomView = actionbar.getCustomView();
        if (null == actionbarCustomView) {
            return;
        }
        ImageView spinnerView = (ImageView) actionbarCustomView.findViewById(R.id.big_sync_progress_spinner);
        if (null == spinnerView) {
            return;
        }

        switch (state) {

            // Set the drawable and the text
            case 2:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_red, actionbarCustomView);
                setBigSyncText(com.pelnenix.bearing.R.string.big_sync_downloading, actionbarCustomView);
                break;
            case 3:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_yellow, actionbarCustomView);
                setBigSyncText(com.pelnenix.bearing.R.string.big_sync_unpacking, actionbarCustomView);
                break;
            case 4:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_green, actionbarCustomView);
                setBigSyncText(com.pelnenix.bearing.R.string.big_sync_clean, actionbarCustomView);
                break;
            case 5:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_red, actionbarCustomView);
                setBigSyncText(com.pelnenix.bearing.R.string.big_sync_fail, actionbarCustomView);
                Toast.makeText(this, com.pelnenix.bearing.R.string.big_sync_fail, Toast.LENGTH_LONG).show();
                // Falls through to hide the progress bar after reporting the error
            default:
                hideBigSyncBar();
        }
    }

    /**
     * Sets custom text to the custom progress bar.
     *
     * @param text        - The actual text. Ex: "This is an example"
     * @param customView  - The custom view to configure
     */
    public void setBigSyncText(String text, View customView) {
        // Both the view and the text field may be missing; in either case nothing happens.
        if (null != customView) {
            TextView textviewText = (TextView) customView.findViewById(R.id.big_sync_progress_text);
            if (textviewText != null) {
                textviewText.setText(text);
                textviewText.setTextColor(getActionBarTitleColor());
            }
        }
    }

    /**
     * Also sets the title on the support action bar, if there is one.
     */
    @Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The support action bar keeps its own title, so it is set as well as the window title.
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setTitle(title);
		}
	}

    /**
     * Sets custom text to the custom progress bar.
     *
     * @param customView  - The custom view to configure
     * @param resid - A resource id
     */
    public void setBigSyncText(int resid, View customView) {
        String text = getResources().getString(resid);
        setBigSyncText(text, customView);
    }

    /**
     * Shows the custom big sync progress bar with a spinning needle.
     */
    public void showBigSyncBar() {
        // The flag makes repeated calls cheap; the custom view is inflated and the animation
        // started only on the first show after a hide.
        if (!activityBigSyncEnabled) {
            activityBigSyncEnabled = true;

            // Set custom view
            ActionBar ab = getSupportActionBar();
            if (null != ab) {
                ab.setCustomView(R.layout.view_big_sync_progress);

                // Spin it
                ab.setDisplayShowCustomEnabled(true);
                // Assumes the inflated layout contains the spinner; a missing id would throw here.
                ImageView spinnerView = (ImageView) ab.getCustomView().findViewById(R.id.big_sync_progress_spinner);
                Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.rotation_360);
                if (null != bottomUp) {
                    // A linear interpolator keeps the needle turning at a constant speed instead
                    // of easing at each turn.
                    bottomUp.setInterpolator(new LinearInterpolator());
                    spinnerView.startAnimation(bottomUp);
                }
            }
        }
    }


    public void hideBigSyncBar() {
        // Only hides the custom view. It stays attached, and the next show inflates it again
        // because the flag is reset.
        if (activityBigSyncEnabled) {
            activityBigSyncEnabled = false;
            ActionBar ab = getSupportActionBar();
            if (null != ab) {
                ab.setDisplayShowCustomEnabled(false);
            }
        }
    }
}
