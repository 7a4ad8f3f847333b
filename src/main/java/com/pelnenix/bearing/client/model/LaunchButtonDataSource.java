/*
 * Loads and caches the launch items the user may view, and inflates a button view for one item at
 * a time. The cached list stays in place until clear() drops it, and the next getLaunchItems call
 * queries it again. An optional image handler is held weakly and handed to each inflated button
 * only while it is still reachable.
 */
package com.pelnenix.bearing.client.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledLaunchButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the viewable launch items and inflates a launch button for each.
 */
public class LaunchButtonDataSource {
    private static final String TAG = LaunchButtonDataSource.class.getSimpleName();

    /**
     * Held weakly so this source never keeps the handler alive. It stays null when the no-argument
     * constructor is used.
     */
    WeakReference<ILoadableHandler> handler;

    List<?> launchItems;

    public LaunchButtonDataSource() {
        //default constructor
    }

    public LaunchButtonDataSource(ILoadableHandler handler) {
        setBitmapHandler(handler);
    }

    private void setBitmapHandler(ILoadableHandler handler) {
        this.handler = new WeakReference<>(handler);
    }

    private ILoadableHandler getBitmapHandler() {
        return handler == null ? null : handler.get();
    }

    public void clear() {
        // Dropping the cache forces the next getLaunchItems call to reload from the database.
        launchItems = null;
    }

    public synchronized List<?> getLaunchItems() {
        try {
            // Lazy load: the query runs only on first use or after clear().
            if (launchItems == null) {
                launchItems = LaunchItem.getAllViewableItems();
            }
        } catch (NullPointerException e) {
            CCLogger.warn(TAG, "Launch items have been cleared and are likely being updated during sync. To prevent an error further up the calling stack, returning an empty list.");
            return new ArrayList<>();
        }

        return launchItems;
    }

    public View inflateItem(LaunchItem launchItem, ViewGroup viewGroup) {
        // Returns null when either the item or the parent is missing.
        if (launchItem != null && viewGroup != null) {
            View theView;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // attachToRoot is false: the parent's layout params are applied, but the view is not
            // added, so the caller adds it.
            theView = inflater.inflate(R.layout.view_launch_button, viewGroup, false);

            StyledLaunchButton launchButton = (StyledLaunchButton) theView.findViewById(R.id.cc_event_guide_launch_button);

            // Clicks are delivered only to a context that implements OnClickListener; otherwise
            // the button gets no listener.
            if (viewGroup.getContext() instanceof View.OnClickListener) { // The context handles the clicks when it is an OnClickListener
                launchButton.setOnClickListener((View.OnClickListener) viewGroup.getContext());
            } else {
                String theClass = null;
                if (viewGroup.getContext() != null) {
                    theClass = viewGroup.getContext().getClass().toString();
                }
                CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + theClass);
            }
            if (getBitmapHandler() != null) {
                launchButton.setBitmapHandler(getBitmapHandler());
            }
            launchButton.setLaunchItem(launchItem);
            return theView;
        } else {
            return null;
        }
    }
}
