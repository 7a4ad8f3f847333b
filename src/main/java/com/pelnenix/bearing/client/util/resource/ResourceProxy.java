/*
 * Overlays theme data on bundled resources as a Resources subclass. Drawable and color lookups
 * first check per-theme caches held in a ThemeContext, then the theme JSON, then bundled defaults.
 * Drawables are wrapped as loadables and passed to a bitmap handler that is created on first use.
 * Colors come from app settings or from the event theme, depending on the DB context type given at
 * construction. A local broadcast receiver registered in the constructor clears the caches on
 * event or theme changes. That receiver keeps this proxy reachable until close() releases the
 * handler, clears the caches and unregisters it.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.StringUtility;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceProxy extends ResourceProxyBase implements IThemedResources, Closeable {

	private static final String TAG = ResourceProxy.class.getSimpleName();
	
	/**
	 * Weak references keep the proxy from holding a context or the real Resources alive after
	 * their owners are gone.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<Resources> resourcesRef;
	
	/**
	 * getLayout reads this reference, so it should be set before any layout is requested through
	 * the proxy.
	 */
	public void setRealResources(Resources resources) {
		resourcesRef = new WeakReference<>(resources);
	}
	
	protected void setContext(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}
	protected Context getContext() {
		
		return (contextRef == null) ? null : contextRef.get();
	}
	
	private final DBContextType dbContextType;
	private BitmapHandlerFactory bitmapHandlerFactory;


	/**
	 * The factory is built once, with whatever context is still reachable at that moment; if the
	 * weak reference has already been cleared, that is null.
	 */
	ILoadableHandler getBitmapHandler() {

		if (bitmapHandlerFactory == null) {
			//we only need the activeContext when loading images...which we may do
			//if we have to use default bundled images..
			bitmapHandlerFactory = new BitmapHandlerFactory(getContext());
		}

		return bitmapHandlerFactory.getBitmapHandler();
	}
	
	public ResourceProxy(AssetManager assets, DisplayMetrics metrics,Configuration config, Context context, DBContextType dbContextType) {
		super(assets, metrics, config);
		setContext(context);
		
		// Registration goes through the application context, not the context passed in, so it does
		// not depend on that context staying alive.
		registerReceiver();

		this.dbContextType = dbContextType;

		ThemeContext temp = ApplicationDelegate.getEventThemeContext(context);

		//did we receive null?
		if (temp == null) {
			CCLogger.warn(TAG, "ResourceProxy: ", "failed to generate event theme context from application.  building a new one.");
			// The fallback depends on the context type: EVENT contexts get an EventThemeContext,
			// and all others get a plain ThemeContext. A plain ThemeContext supplies no theme
			// JSON, so theme drawable and event color lookups find nothing.
			themeContext = (dbContextType == DBContext.DBContextType.EVENT) ? new EventThemeContext() : new ThemeContext();
		}
		//now set the proxy data we (hopefully) received
		else {
			themeContext = temp;
		}
	}
				
	private BroadcastReceiver receiver;
	/**
	 * The receiver object is created only once and reused; each call registers it again for both
	 * actions.
	 */
	private void registerReceiver(){
		if(receiver == null){
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					clearCache();
				}
			};
		}
		
		// Both an event change and a theme update lead to the same cache clear.
		IntentFilter intentFilter = new IntentFilter("com.pelnenix.eventDidChange");
		intentFilter.addAction("com.pelnenix.themeUpdated");
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
				.registerReceiver(receiver, intentFilter);
	}

	private void unregisterReceiver() {

		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
				.unregisterReceiver(receiver);
	}

	private final ThemeContext themeContext;

	/**
	 * Drops all cached colors and loadables, so the next lookups are resolved again from the theme
	 * and the bundled defaults.
	 */
	public void clearCache() {
		themeContext.clear();
	}

	@Override
	public Drawable getDrawable(int resId, View view) {

		return this.getDrawable(getLoadable(resId), view);
	}

	@Override
	public Drawable getDrawable(ILoadable loadable, View view) {

		Drawable returnMe = null;
		if (loadable == null) {
			return returnMe;
		}

		// A themed loadable that needs no fetching is cached synchronously first, so later
		// getLoadable calls for its id hit the cache. After that, both branches load the same way:
		// the view-bound overload is used when a view is given.
		if (!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable) {
			//                    cache the default syncronously
			cacheLoadable((ThemedLoadable) loadable);

			//attempt to load up our drawable asyncronously
			returnMe = (view != null) ?
					getBitmapHandler().load(loadable, view, null) :
					getBitmapHandler().load(loadable, null);
		}
		else {
			returnMe = (view != null) ?
					getBitmapHandler().load(loadable, view, null) :
					getBitmapHandler().load(loadable, null);
		}

		return returnMe;
	}

	@Override
	public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor) {

		//TODO: optimize this at some point
		for (ILoadable loadable : loadables) {
			// Each element is cached under the same rule as the single-loadable path before the
			// composite is built.
			if (!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable) {
				cacheLoadable((ThemedLoadable) loadable);
			}
		}

		// All elements are loaded as one ArrayLoadable, and the processor is passed along to
		// produce the single resulting drawable.
		ArrayLoadable arrayLoadable = new ArrayLoadable(processor, loadables);
		return getBitmapHandler().load(arrayLoadable, processor);
	}
	
	/**
	 * Looks up theme.images.<name> in the proxy resource cache. getJSONObject throws if any level
	 * is missing; that exception is swallowed here, so the result is null.
	 */
	protected JSONObject getDrawableAssetJSON(String drawableName) {
		JSONObject drawable = null;
		try {
			if(themeContext.getProxyResourceCache() != null)
				drawable = themeContext.getProxyResourceCache().getJSONObject("theme")
					.getJSONObject("images").getJSONObject(drawableName);
		} catch (JSONException e) {
		}
		
		return drawable;
	}
	
	private boolean drawableAssetExists(String drawableName) {
		return getDrawableAssetJSON(drawableName) != null;
	}
	
	/**
	 * USE THIS FOR NON-THEMEABLE VIEWS
	 */
	public static JSONObject getThemedImageJsonForKey(String key) {
		JSONObject returnMe = null;

		// A null key or a missing theme gives null. A missing entry throws JSONException, which is
		// logged and also gives null.
		if (key != null) {
			JSONObject theme = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
			if (theme != null) {
				try {
					if (key.contains("_splash")) { //this key is special since we use the legacy splash screens for old themes
						returnMe = getThemedSplashImageJsonForKey(key, theme);
					}
                    else if (key.equalsIgnoreCase("android_wallpaper") || key.equalsIgnoreCase("android_detail_background")) {
                        returnMe = getThemedBackgroundTextureGeneralJsonForKey(key, theme);
                    }
                    else {
						returnMe = theme.getJSONObject("theme")
									.getJSONObject("images")
									.getJSONObject(key);
					}
				} catch (JSONException e) {
					CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s",e));
				}
			}
		}

		return returnMe;
	}

	private static JSONObject getThemedSplashImageJsonForKey(String key, JSONObject theme) throws JSONException {
        JSONObject returnMe;
        JSONObject splashImgJson = theme.getJSONObject("theme")
                .getJSONObject("images").optJSONObject(key);
        JSONObject mergeWithJson = null;

        if (key.equals("phone_16x9_splash") || key.equals("tablet_4x3_portrait_splash")) {
            mergeWithJson = theme.getJSONObject("theme")
                    .getJSONObject("images").optJSONObject("android_splash");
        } else if (key.equals("tablet_4x3_landscape_splash")) {
            mergeWithJson = theme.getJSONObject("theme")
                    .getJSONObject("images").optJSONObject("android_splash_landscape");
        }
        
        // The android_splash fallback wins only when both entries exist, the specific entry is not
        // marked custom and the fallback is. For example, phone_16x9_splash {custom:false} plus
        // android_splash {custom:true} returns android_splash. Otherwise the specific entry is
        // used if present, else the fallback, which may itself be null.
        if(mergeWithJson != null && splashImgJson!=null && !splashImgJson.optBoolean("custom") && mergeWithJson.optBoolean("custom"))
            returnMe = mergeWithJson;
        else if(splashImgJson!=null)
            returnMe = splashImgJson;
        else
            returnMe = mergeWithJson;
		return returnMe;
	}

    private static JSONObject getThemedBackgroundTextureGeneralJsonForKey(String key, JSONObject theme) throws JSONException {
        JSONObject secondaryJsonObject = theme.getJSONObject("theme")
                .getJSONObject("images").optJSONObject("background_texture_general");
        JSONObject returnMe = theme.getJSONObject("theme")
                .getJSONObject("images").optJSONObject(key);
        // If background_texture_general is present, it replaces the key's own entry entirely.
        if(secondaryJsonObject != null)
            returnMe = secondaryJsonObject;
        return returnMe;
    }

    /**
     * With no theme, this returns false. The two background keys are tintable only when
     * background_texture_general exists; every other key is tintable whenever a theme exists.
     */
    public boolean isTintableForImageKey(int resId) {
        boolean isTintable = false;
        JSONObject theme = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        if (theme != null) {
            String key = getResourceEntryName(resId);
            if (key.equalsIgnoreCase("android_wallpaper")
                    || key.equalsIgnoreCase("android_detail_background")) {
                try {
                    JSONObject secondaryJsonObject = theme.getJSONObject("theme")
                            .getJSONObject("images").optJSONObject("background_texture_general");
                    isTintable = secondaryJsonObject != null;
                } catch (JSONException e) {
                    CCLogger.warn(getClass(), "isTintableForImageKey", e.getMessage());
                }
            } else {
                isTintable = true;
            }
        }

        return isTintable;
    }
	public ILoadable getLoadable(String key) {
		
		ILoadable loadable = null;
		try {
			int theInt;
			// The key must match a field name in R.string. The value is read reflectively, and
			// Field.getInt ignores its argument for a static field. An unknown key is logged and
			// gives null.
			Field field = R.string.class.getDeclaredField(key);
			theInt = field.getInt(key);
			loadable = getLoadable(theInt);
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException ex) {
			CCLogger.warn(TAG, "getLoadable: ", "bad key! error=" + ex.getLocalizedMessage());
		}
		
		return loadable;
	}

	/**
	 * Lookup order: an id of 0 gives null, then the drawable cache, then the theme, then the
	 * bundled default, which may be null. Results found here are not cached; caching happens in
	 * getDrawable through cacheLoadable.
	 */
	@Override
	public ILoadable getLoadable(int id) {

		BaseLoadable returnMe = null;

		//first, do we have an id?
		if (id == 0) {
			return returnMe;
		}

		//we might be lucky, and have this loadable in cache already
		returnMe = themeContext.getDrawableCache().get(id);

		//if we didnt have it come from cache, let's see if we can find it
		if (returnMe == null) {
			ThemedLoadable netLoadabe = null;
			//check the theme before asking the db
			if (drawableAssetExists(getResourceEntryName(id))) {
				netLoadabe = getLoadableFromDatabase(id);
				if (netLoadabe != null) {
					//be sure to set the id, cuz it doesnt come from the db
					netLoadabe.setId(id);
				}
			}

			// A themed result is wrapped in a PendingLoadable together with the bundled default
			// for the same id; that default may be null.
			returnMe = (netLoadabe == null) ? getDefaultLoadable(id) : new PendingLoadable(netLoadabe, getDefaultLoadable(netLoadabe.getId()));
		}

		return returnMe;
	}

	private ThemedLoadable getLoadableFromDatabase(int id) {

		String drawableName = getResourceEntryName(id);
		JSONObject drawableJSON = getThemedImageJsonForKey(drawableName);
		ThemedLoadable returnMe = null;
		if (drawableJSON != null) {
			returnMe = new ThemedLoadable(drawableJSON);
			returnMe.setId(id);
		}

		return returnMe;
	}

	/**
	 * Resources.getString(int, Object...) formats the string resource with the bucket name as its
	 * argument. This lets a stored path pattern take "hdpi", "xhdpi" and so on.
	 */
	String getDefaultDrawablePath(int id) {

		String returnMe;

		try {
			//first decide which bundle we'll be looking in
			String dpiBucket = BucketUtil.DisplayBucket.valueOf(getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH);
			returnMe = getString(id, dpiBucket);

			//if this ends .xml, bail....we're most likely a stateListDrawable that we want to preserve
			if (returnMe.endsWith(".xml")) {
				returnMe = null;
			}
		} catch (NullPointerException e) { returnMe = null; }
		//we might have tried to resolve a drawable resource, which can't be cast to a string...
		catch (ClassCastException e) { returnMe = null; }

		return returnMe;
	}

	/**
	 * Marking the loadable as bundled lets cacheLoadable accept it even when exists() is false.
	 */
	private ThemedLoadable getDefaultLoadable(int id) {

		String bundledWorkaround = getDefaultDrawablePath(id);
		ThemedLoadable returnMe = null;

		if (bundledWorkaround != null) {
			returnMe = new ThemedLoadable(bundledWorkaround);
			returnMe.setId(id);
			returnMe.setBundled(true);
		}

		return returnMe;
	}

	/**
	 * Returns true if the id is already cached, in which case the existing entry is kept and not
	 * replaced, or if this loadable is newly stored. Returns false for id 0, or for a loadable
	 * that neither exists nor is bundled.
	 */
	boolean cacheLoadable(ThemedLoadable loadable) {

		boolean returnMe = false;
		ILoadable sameLoadable = themeContext.getDrawableCache().get(loadable.getId());
		if (sameLoadable != null) {
			returnMe = true;
		}
		else if (loadable.getId() == 0) {
			return returnMe;
		}
		else if (loadable.exists() || loadable.isBundled()) {
			themeContext.getDrawableCache().put(loadable.getId(), loadable);
			returnMe = true;
		}

		return returnMe;
	}
	
	/* (non-Javadoc)
	 * @see android.content.res.Resources#getColor(int)
	 */
	@Override
	public int getColor(int id) throws NotFoundException {
		// SparseIntArray returns 0 for a missing key, so 0 serves as the "not cached" marker. A
		// color that resolves to 0 is looked up again on every call.
		int c = themeContext.getColorCache().get(id);
		
		// No color cached
		if (c == 0) {
			// Is this a custom app color?
			if (shouldLoadCustomColor()) {
				try {
					String colorStr = this.getResourceEntryName(id);
					c = getColor(colorStr);
				} catch (IllegalArgumentException e) {
					CCLogger.warn(TAG, String.format("getColor: encountered %s", e.getMessage()));
				}
				
				// Cache any loaded color
				if (c != 0) {
					themeContext.getColorCache().put(id, c);
					return c;
				}
			}
			
			// Otherwise, load the default color
			c =  super.getColor(id);
			
			themeContext.getColorCache().put(id, c);
		}
		
		return c;
	}
	
	private boolean shouldLoadCustomColor() {
		return  (DBContextType.APP == dbContextType) ||
				(themeContext.getProxyResourceCache() != null);
	}
	private int getAppColor(String colorKey) {


		int returnMe;
		// A null key gives 0, and getColor(int) then falls back to the default color.
		if(colorKey == null){
			returnMe = 0;
		}
		else if(ApplicationSettings.isFeatureEnabled("event_groups") && ApplicationDelegate.isCustomApp() == false){
			if (colorKey.equals(getResourceEntryName(com.pelnenix.appRlu4oSX2JZ.R.color.app_navigation_bar_color))) {
				returnMe = Color.parseColor("#F8FBFD"); //TODO: put that in res/values
			} else if (colorKey.equals(getResourceEntryName(com.pelnenix.appRlu4oSX2JZ.R.color.app_navigation_bar_text_color))) {
				returnMe = Color.parseColor("#303D46"); //TODO: put that in res/values
			} else if (colorKey.equals(getResourceEntryName(com.pelnenix.appRlu4oSX2JZ.R.color.app_button_color))) {
				returnMe = Color.parseColor("#006FAE"); //TODO: put that in res/values
			} else {
				String camelized = StringUtility.toCamelCase(colorKey, true);
				String rgbStr = AppSetting.settingValueForName(camelized);
				returnMe =  RGBColor.colorFromString(rgbStr);
			}
		}
		else {
			String camelized = StringUtility.toCamelCase(colorKey, true);
			String rgbStr = AppSetting.settingValueForName(camelized);
			returnMe =  RGBColor.colorFromString(rgbStr);
		}
		return returnMe;
	}
	
	/**
	 * Reads theme.colors.<key>.rgb. If the key is absent, a null string is passed to RGBColor. If
	 * the theme or colors object is missing, a JSONException is thrown, and getColor(String) turns
	 * it into 0.
	 */
	private int getEventColor(String colorKey) throws JSONException {
		
		JSONObject resources = themeContext.getProxyResourceCache();
		
		String rgbStr = null;
		if (resources!=null) {
			JSONObject colors = resources.getJSONObject("theme").getJSONObject("colors");
			
			// Find the color for the given key
			if (colors.has(colorKey)) {
				JSONObject json;
				json = colors.getJSONObject(colorKey);
				rgbStr = json.getString("rgb");
			}
		}
		
		int returnInt = RGBColor.colorFromString(rgbStr);
		return returnInt;
	}
	
	@Override
	public int getColor(String colorKey) {
		
		int retVal = 0;
		
		// APP contexts read app settings and all other contexts read the event theme. Any JSON
		// failure leaves 0, which getColor(int) treats as "no custom color".
		if (DBContextType.APP == dbContextType) {
			retVal = getAppColor(colorKey);
		} else {
			try {
				retVal = getEventColor(colorKey);
			} catch (JSONException e) {}
		}
		
		return retVal;
	}

	@Override
	public void close()
			throws IOException {
		
		// getBitmapHandler creates the factory here if it was never used before. The handler is
		// closed only when it implements Closeable.
		if (getBitmapHandler() instanceof Closeable) {
			((Closeable)getBitmapHandler()).close();
		}
		
		clearCache();
		
		unregisterReceiver();
	}

	@Override
	public XmlResourceParser getLayout(int id) throws NotFoundException {
		// Uses the real Resources while it is still reachable, and falls back to this instance's
		// own lookup once it has been collected.
		Resources res = resourcesRef.get();
		return res != null ? res.getLayout(id) : super.getLayout(id);	
	}
	
}
