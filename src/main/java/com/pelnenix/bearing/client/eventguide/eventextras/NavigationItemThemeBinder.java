package com.pelnenix.bearing.client.eventguide.eventextras;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.list.binder.ThemeBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThemeBinder for the eventextras UI so that we have support for launch items.
 *
 */
public class NavigationItemThemeBinder extends ThemeBinder {
    
    /**
     * ThemeBinder bound to the EVENT database context. It prefers a launch item icon and falls
     * back to a static drawable resource.
     */
    private static final String TAG = NavigationItemThemeBinder.class.getSimpleName();
    
    private String staticResourceKey;
    private boolean usingLaunchItems;

    /**
     * @param boundId layout resource to bind to.
     * @param themedKey key used for getting the LaunchItem.
     * @param imageKey fallback image key in case LaunchItem isn't there.
     * @param staticResourceKey key of the static drawable resource used when no LaunchItem loadable is found.
     * @param resourceProxy resource proxy passed to the loadables.
     */
    public NavigationItemThemeBinder(int boundId, String themedKey, String imageKey, String staticResourceKey, ResourceProxy resourceProxy) {
        super(boundId, themedKey, imageKey, DBContext.DBContextType.EVENT, resourceProxy);
        this.staticResourceKey = staticResourceKey;
    }
    
    public String getStaticResourceKey() {
        return this.staticResourceKey;
    }
    
    @Override
    public ILoadable getLoadable(Object in) {
        ILoadable toReturn = null;
        
        if (in instanceof JSONObject) {
            JSONObject item = (JSONObject) in;

            // A launch item loadable wins. The static resource is used only when none is found.
            toReturn = this.getLaunchItem(item);

            if (toReturn == null) {
                try {
                    // The key's value must be an Integer resource id. Any other type throws
                    // ClassCastException, which is not caught here.
                    toReturn = new ResLoadable((Integer) item.get(this.getStaticResourceKey()));
                } catch (JSONException e) {
                }
            }
        } 
        return toReturn;
    }
    
    /**
     * Method to retrieve the loadable for a LaunchItem from a JSONObject.
     * 
     * @param in JSONObject with LaunchItem info.
     * @return ThemeBinder loadable, hopefully a LaunchItem loadable.
     */
    private ILoadable getLaunchItem(final JSONObject in) {
        ILoadable toReturn = null;
        
        final boolean usingLaunchItems = this.usingLaunchItems();

        try {
            if (usingLaunchItems) {
                // A missing themed key throws JSONException, which ends the lookup with null.
                final String iconName = in.getString(this.getThemedKey());
                final String fallbackName = in.optString(this.getImageKey());

                // The lookup by name plus fallback is tried only when a fallback image name is
                // present. Otherwise the code goes straight to the database query.
                if (!TextUtils.isEmpty(fallbackName)) {
                    toReturn = LaunchItem.getLoadable(iconName, fallbackName, this.getProxy());

                    if (toReturn != null) {
                        return toReturn;
                    }
                }

                // Escape quotes so the icon name can't break out of the SQL literal
                final LaunchItem item = LaunchItem.findFirstByCriteria(LaunchItem.class, "icon_name = '"
                        + iconName.replace("'", "''") + "'");
                if (item != null) {
                    toReturn = item.getLoadable(this.getProxy());
                }
            }
        } catch (JSONException e) {
        }
        
        return toReturn;
    }
    
    private boolean usingLaunchItems() {
        return usingLaunchItems;
    }
    
    @Override
    public boolean hasLoadableKeys() {
        // A static resource key alone is enough to count as having loadable keys.
        return this.staticResourceKey != null || super.hasLoadableKeys();
    }
    
    public void setUsingLaunchItems(boolean usingLaunchItems) {
        this.usingLaunchItems = usingLaunchItems;
    }
}
