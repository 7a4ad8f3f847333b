/*
 * Holds one launch button of the event guide as a synced row with name, display name, url, sort
 * order, icon name, an auth flag and an app url, and is Parcelable. getAllViewableItems reads
 * every row sorted by sequence number and drops those GroupRestriction says the user may not view.
 * getLoadable resolves an icon from a themed image looked up by icon name, sized to the device's
 * icon dimension. Its fallback comes from a string resource found by reflection. getAssetPath and
 * getAssetUrl read fields from the same themed image lookup.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * A LaunchItem is a launch button of the event guide.
 * It has a 'url' which may be a valid 'nx' url.
 */
@SuppressWarnings("unused")
@DatabaseTable(tableName=LaunchItem.TABLE_NAME)
public class LaunchItem extends SyncObject implements Parcelable, INavigable {
    public static final String TABLE_NAME = "launch_items";

    private static final String TAG = LaunchItem.class.getSimpleName();

    /**
     * Rebuilding from a Parcel is delegated to the parent's Parcel constructor.
     */
    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public LaunchItem() {
        super();
    }

    public LaunchItem(Parcel in) {
        super(in);
    }

    public static boolean isActivityFeedInEventGuide() {
        return getCount(LaunchItem.class, "url LIKE 'nx://eventCompass%'") > 0;
    }

    /**
     * Returns a list of all the launch items that
     * are currently available.
     * @return an ordered list of all launch items
     */
    public static List<LaunchItem> getAllViewableItems() {
        // Null criteria selects all rows, ordered by sequence_number ascending.
        final List<LaunchItem> launchItems = findByCriteria(LaunchItem.class, null, String.format("%s ASC", "sequence_number"));
        // If something has explicit restrictions for a group, and the user is not in that group, remove that item from the list.
        for(int i = launchItems.size() - 1; i >= 0 ; i--){
            if(!GroupRestriction.isUserAllowedToViewEntity(LaunchItem.TABLE_NAME, launchItems.get(i).getOid())) launchItems.remove(i);
        }
        return launchItems;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("display_name", String.class);
        toReturn.put("url", String.class);
        toReturn.put("sequence_number", Integer.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("auth_required", Boolean.class);
        toReturn.put("app_url", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() { return propertyNamesAndTypes().keySet(); }

    @Override
    public Class<?> propertyType(String columnName) { return propertyNamesAndTypes().get(columnName); }

    public String getName() {return getAsString("name");}
    public void setName(String name) {put("name", name);}

    public String getDisplayName() {return getAsString("display_name");}
    public void setDisplayName(String name) {put("display_name", name);}

    @Override
    public String getUrl() {return getAsString("url");}
    public void setUrl(String url) {put("url", url);}

    public int getSequenceNumber() {return getAsIntPrimitive("sequence_number");}
    public void setSequenceNumber(Integer val) {put("sequence_number", val);}

    public void setIconName(String iconName) { put("icon_name", iconName); }
    public String getIconName() {return getAsString("icon_name");}
    /**
     * A null auth flag counts as unlocked.
     */
    public boolean isLocked() { return Boolean.TRUE.equals(getAuthRequired()); }
    public Boolean getAuthRequired() { return getAsBoolean("auth_required"); }
    public void setAuthRequired(Boolean isLocked) { put("auth_required", isLocked); }
    public String getAppUrl() {return getAsString("app_url");}
    public void setAppUrl(String url) {put("app_url", url);}

    public boolean isBadgeable() {
        // A null or empty url is never badgeable.
        return TextUtils.isEmpty(getUrl()) ? false : getUrl().contains("nx://eventCompass");
    }

    @Override
    public String toString() {
        return getFormattedValues("oid",
                "name",
                "display_name",
                "icon_name",
                "sequence_number",
                "url",
                "auth_required");
    }

    public ILoadable getLoadable(Resources resources) {
        // The fallback resource name is the icon name with an ic_ prefix, e.g. icon map gives
        // ic_map.
        return getLoadable(getIconName(), getThemedIconName(), resources);
    }

    public static ILoadable getLoadable(String iconName, String fallback, Resources resources) {
        final JSONObject matchingIcon = ResourceProxy.getThemedImageJsonForKey(iconName);
        String properDefault;
        ILoadable defaultIcon = null;
        ILoadable toReturn;

        Resources specificResourceForThisEvent = ApplicationDelegate.getContext().getResources();
        // The size comes from the tablet flag and the density bucket of the application context's
        // resources, not from the resources argument.
        int iconSize = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), BucketUtil.DisplayBucket.valueOf(specificResourceForThisEvent.getDisplayMetrics().densityDpi).value());

        int fallbackResIdentifier;
        try {
            // Finds the R.string field named by fallback, e.g. ic_map resolves to R.string.ic_map.
            // The field is static, so the argument to getInt is ignored. A missing field falls
            // back to ic_compass.
            Field field = R.string.class.getDeclaredField(fallback);
            fallbackResIdentifier = field.getInt(field);
        } catch (ReflectiveOperationException e) {
            CCLogger.log(TAG, "getLoadable:", "failed to generate default for " + fallback);
            fallbackResIdentifier = R.string.ic_compass;
        }

        try {
            // Create default loadable
            String thisDensity = BucketUtil.DisplayBucket.valueOf(specificResourceForThisEvent.getDisplayMetrics().densityDpi).toString();
            // The string resource is used as a format string, filled with the lowercase density
            // bucket name.
            properDefault = specificResourceForThisEvent.getString(fallbackResIdentifier, thisDensity.toLowerCase(Locale.ENGLISH));
            defaultIcon = new ThemedLoadable(properDefault);
            // The default icon is sized with no fallback of its own.
            defaultIcon = new SizedLoadable(defaultIcon, null, iconSize, iconSize);
        } catch (Resources.NotFoundException e) {
            // When the resource lookup fails, defaultIcon stays null, so this method returns null
            // if no themed icon matches either.
            CCLogger.error(TAG, "getLoadable:", "failed to generate fallback for " + fallbackResIdentifier, e);
        }

        if (matchingIcon != null) {
            // If matchingIcon exists, construct the loadable
            ILoadable thisIcon = new ThemedLoadable(matchingIcon);
            // The themed icon falls back to the default icon built above.
            toReturn = new SizedLoadable(thisIcon, defaultIcon, iconSize, iconSize);
            // Tinting happens only when the caller passes resources and the loadable reports it is
            // tintable. The colour is read from the resources argument.
            if (resources != null && toReturn.isTintable()) {
                // If we have an icon and theme colors were passed in, tint it.
                toReturn.setThemedTintColor(resources.getColor(com.pelnenix.appRlu4oSX2JZ.R.color.event_icons_tint));
            }
        } else {
            // If no icon image exists locally, return the fallback.
            toReturn = defaultIcon;
        }
        return toReturn;
    }

    public String getAssetPath() {
        String toReturn = null;
        final JSONObject matchingIcon = ResourceProxy.getThemedImageJsonForKey(getIconName());

        if (matchingIcon != null) {
            // optString gives an empty string when the key is absent, so a matched icon never
            // yields null here.
            toReturn = matchingIcon.optString("path");
        }
        return toReturn;
    }

    public String getAssetUrl() {
        String toReturn = null;
        final JSONObject matchingIcon = ResourceProxy.getThemedImageJsonForKey(getIconName());

        if (matchingIcon != null) {
            toReturn = matchingIcon.optString("uri");
        }
        return toReturn;
    }

    public String getThemedIconName() {
        // A null icon name produces ic_null.
        return "ic_" + getIconName();
    }
}
