package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.view.util.CCToolbar;
import com.pelnenix.view.util.MenuStyleHelper;
import com.pelnenix.view.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent class of activity with {@link com.pelnenix.view.util.CCToolbar} present.
 *
 * This class provides common features for activity with showing up and cancel button themed toolbar instances.
 *
 */
public abstract class BaseToolbarActivity extends AViewController {
    private BroadcastReceiver receiver;
    protected CCToolbar toolbar;
    private List<ExpandSearchDelegate> expandDelegates = new ArrayList<>();
    private boolean isNavIconChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // The up button starts hidden; subclasses turn on the kind of navigation button they need.
        hideUpButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme is reapplied on every start because a theme broadcast sent while stopped is
        // missed, as the receiver is unregistered then.
        updateTheme();
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            if (localBroadcastManager != null) {
                localBroadcastManager.unregisterReceiver(receiver);
            }
        }
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // consume the menu key
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        themeToolbar();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            // The listener is set again on each prepare, so subclasses that swap the search item
            // still send their expand and collapse events to the hooks.
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    BaseToolbarActivity.this.onExpandSearchView(menuItem);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    BaseToolbarActivity.this.onCollapseSearchView(menuItem);
                    return true;
                }
            });
        }
        themeToolbar();

        return true;
    }

    protected void initActionBar() {
        toolbar = (CCToolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.themeUpdated":
                        StyleManager.refreshColorValues(getWindow().getDecorView());
                        updateTheme();
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.themeUpdated");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    protected void updateTheme() {
        tintStatusColor();
        themeToolbar();
    }

    protected void onExpandSearchView(MenuItem menuItem) {
        themeToolbar();
        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onExpandSearchView(menuItem);
        }
    }

    protected void onCollapseSearchView(MenuItem menuItem) {
        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onCollapseSearchView();
        }
    }

    private void themeToolbar() {
        if (toolbar != null) {
            toolbar.updateTheme(this, getActionBarTitleColor(), getActionBarBackgroundColor());
        }
    }

    public void hideUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void showUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            // After showCancelButton replaced the icon, turning home-as-up off and on again makes
            // the action bar put back its default up arrow.
            if (isNavIconChanged) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                isNavIconChanged = false;
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
        }
    }

    public void showCancelButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // toolbar is not null-checked here; a support action bar exists only when
            // initActionBar found the toolbar.
            toolbar.setNavigationIcon(R.drawable.ic_nav_close);
            toolbar.setNavigationContentDescription(com.pelnenix.bearing.R.string.universal_cancel);
            isNavIconChanged = true;
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
        }
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        // Each delegate is kept at most once, so it is called only once per expand or collapse.
        if (!expandDelegates.contains(delegate)) {
            expandDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandDelegates.remove(delegate);
    }

    protected void tintStatusColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int col = getActionBarBackgroundColor();
        float[] hsv = new float[3]; // 0 = hue, 1 = sat, 2 = val
        Color.colorToHSV(col, hsv);
        // Shift value and saturation by 0.1, up when below 0.8, down otherwise
        float valueTo = hsv[2];
        if (valueTo < 0.8) {
            valueTo += 0.1f;
        } else {
            valueTo -= 0.1f;
        }
        hsv[2] = valueTo;
        float saturationTo = hsv[1];
        if (saturationTo < 0.8) {
            saturationTo += 0.1f;
        } else {
            saturationTo -= 0.1f;
        }
        hsv[1] = saturationTo;
        col = Color.HSVToColor(hsv);
        // The status bar colour only takes effect with this flag set and the translucent flag
        // cleared above.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(col);
    }

    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem menuItem);

        void onCollapseSearchView();
    }
}
