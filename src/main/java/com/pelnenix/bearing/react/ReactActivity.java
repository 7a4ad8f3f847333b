/*
 * Base activity that hosts a ReactFragment for the module name its subclass supplies, placed in
 * the layout's container. The fragment is created once and found again by tag on recreation. The
 * subclass's broadcast receiver is registered in onResume and removed in onPause, and the menu key
 * is forwarded to the fragment.
 */
package com.pelnenix.bearing.react;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public abstract class ReactActivity extends BaseToolbarActivity {

    /**
     * The tag is the prefix plus the module name; for example, module "Agenda" gives
     * "react_fragment_Agenda".
     */
    public static String FRAGMENT_TAG_PREFIX =  "react_fragment_";
    /**
     * Whether a newly created {@link ReactFragment} should kick off the react application.
     */
    protected static boolean startReactApplication = true;

    /**
     * Set by addFragment during onCreate; onKeyUp relies on it being non-null.
     */
    private ReactFragment fragment;
    private LocalBroadcastManager localBroadcastManager;

    protected abstract String getModuleName();

    protected Bundle getInitialProperties() {
        return null;
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.react_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment();
    }

    public void addFragment() {
        // Looking up by tag means that, when the activity is recreated and the fragment manager
        // restores the fragment, it is reused rather than a second one being added.
        String fragmentTag = FRAGMENT_TAG_PREFIX + getModuleName();
        ReactFragment existingFragment = (ReactFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // startReactApplication is read only here, when a new fragment is created.
        fragment = existingFragment == null
                ? ReactFragment.getInstance(getModuleName(), getInitialProperties(), startReactApplication)
                : existingFragment;

        if (existingFragment == null) {
            FrameLayout container = (FrameLayout) findViewById(R.id.container);
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, fragmentTag).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getMessageReceiver is called again here, so unregistering matches only if it returns the
        // same instance that was registered in onResume.
        if (getMessageReceiver() != null) {
            getLocalBroadcastManager().unregisterReceiver(getMessageReceiver());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactBroadcastReceiver receiver = getMessageReceiver();
        if (receiver != null) {
            getLocalBroadcastManager().registerReceiver(receiver, receiver.getIntentFilter());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // The menu key is consumed and handed to the React fragment; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            fragment.showMenu();
            handled = true;
        } else {
            handled =  super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Created on first use and cached for the life of this activity.
     */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        if (localBroadcastManager != null) {
            return localBroadcastManager;
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        return localBroadcastManager;
    }

    /**
     * The receiver for messages between our app and the react code. It is registered while the activity is resumed.
     *
     * @return {@link ReactBroadcastReceiver} the react activity's broadcast receiver, or null if it has none.
     */
    abstract protected ReactBroadcastReceiver getMessageReceiver();
}
