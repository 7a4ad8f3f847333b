/*
 * Keeps an in-memory LRU bitmap cache inside a retained, headless fragment, so cached images
 * survive activity recreation. findOrCreateRetainFragment looks up the fragment by a tag built
 * from the theme, or builds a new one whose arguments hold the theme and a cache size worked out
 * from device memory. The cache is created lazily by getMemoryCache, and its size is counted in
 * kilobytes. In onCreate the fragment registers a local broadcast receiver that empties the cache
 * when the theme changes; onDestroy unregisters that receiver and clears the cache.
 */
package com.pelnenix.bearing.client.util.cache;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;

import com.pelnenix.util.CCLogger;

/**
 * A headless fragment, retained across configuration changes, that holds an activity's in-memory
 * bitmap cache, so decoded images survive a rotation. There is one per theme (event oid, or
 * "appTheme"), found by its tag. The cache is emptied when the theme is updated and when memory
 * runs low.
 */
public class BitmapsCacheRetainFragment extends Fragment {

    /**
     * Also the prefix of every fragment tag, giving the simple class name, a colon and the theme.
     */
    private static final String TAG = BitmapsCacheRetainFragment.class.getSimpleName();
    private static final String ARG_THEME = "theme";
    private static final String ARG_CACHE_SIZE_KB = "cacheSizeKb";
    /** Share of the app's memory the cache may use. */
    private static final int MEMORY_FRACTION = 8;

    /**
     * Null until getMemoryCache first runs; clearCache reads it directly so that it never creates
     * a cache.
     */
    private LruCache<String, Bitmap> memoryCache;
    /**
     * The application context, kept so the receiver can be unregistered even after the activity it
     * came from is gone.
     */
    private Context appContext;
    /**
     * Non-null exactly while the receiver is registered.
     */
    private BroadcastReceiver themeReceiver;

    public BitmapsCacheRetainFragment() {
    }

    /**
     * Returns the cache fragment of the theme in this fragment manager, adding a new one when
     * there is none.
     *
     * @param fragmentManager the activity's fragment manager
     * @param theme the theme the cached bitmaps belong to (event oid or "appTheme")
     * @param context used to size the cache from the app's memory class; may be null
     */
    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fragmentManager,
                                                                        String theme, Context context) {
        final String tag = tagForTheme(theme);
        // An existing fragment is reused as it is, and its size is not worked out again.
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new BitmapsCacheRetainFragment();
            Bundle args = new Bundle();
            args.putString(ARG_THEME, theme);
            args.putInt(ARG_CACHE_SIZE_KB, getCacheSizeKb(context));
            // Arguments are set before the add, so they are kept with the fragment.
            fragment.setArguments(args);
            // The cache is usable at once, before the transaction has run.
            fragment.getMemoryCache();
            // State loss only means a new, empty cache after a restore. A destroyed activity (its
            // screen closing, as ResourceProxy.close asks on destroy) takes no fragments: the
            // cache then serves this call only.
            if (!fragmentManager.isDestroyed()) {
                fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            }
        }
        return fragment;
    }

    static String tagForTheme(String theme) {
        return TAG + ":" + theme;
    }

    /**
     * One MEMORY_FRACTION of the app's memory class (or of the VM's maximum heap without a
     * context), in kilobytes.
     */
    static int getCacheSizeKb(Context context) {
        // Zero means no figure yet, so the heap fallback below is used.
        long availableKb = 0;
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // The memory class is in megabytes; for example, 192 MB gives 196608 KB, and one
                // eighth of that is 24576 KB.
                availableKb = activityManager.getMemoryClass() * 1024L;
            }
        }
        if (availableKb <= 0) {
            // Fallback, for example a 256 MiB heap gives 262144 KB, and one eighth of that is
            // 32768 KB.
            availableKb = Runtime.getRuntime().maxMemory() / 1024L;
        }
        // Clamped between 1 and Integer.MAX_VALUE, so the int cast never overflows and the cache
        // is never sized zero.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, availableKb / MEMORY_FRACTION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept when the activity is recreated, together with the cache.
        setRetainInstance(true);
        // Runs once for a retained fragment, because onCreate is not repeated when the activity is
        // recreated.
        registerThemeReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late broadcast cannot touch the cache while it is being
        // cleared.
        unregisterThemeReceiver();
        clearCache();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CCLogger.warn(TAG, "onLowMemory", "clearing bitmap cache");
        clearCache();
    }

    /**
     * @return the theme this cache belongs to, or null
     */
    public String getTheme() {
        return getArguments() != null ? getArguments().getString(ARG_THEME) : null;
    }

    synchronized LruCache<String, Bitmap> getMemoryCache() {
        if (memoryCache == null) {
            // A missing or non-positive size argument falls back to the heap-based size.
            int sizeKb = getArguments() != null ? getArguments().getInt(ARG_CACHE_SIZE_KB, 0) : 0;
            if (sizeKb <= 0) {
                sizeKb = getCacheSizeKb(null);
            }
            // The maximum size is in kilobytes, the same unit that sizeOf returns.
            memoryCache = new LruCache<String, Bitmap>(sizeKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Measured in kilobytes; every entry counts at least one.
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
        return memoryCache;
    }

    /**
     * @return the cached bitmap, or null (also for a null key)
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = getMemoryCache().get(key);
        // A recycled bitmap can no longer be drawn.
        if (bitmap != null && bitmap.isRecycled()) {
            // Dropped at once so it does not keep taking room in the cache.
            getMemoryCache().remove(key);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Caches the bitmap under the key, unless the key is already cached; null keys or bitmaps are
     * ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // An entry that is already cached is never replaced, but a recycled one is, because the
        // lookup removes it and returns null.
        if (getBitmapFromMemCache(key) == null) {
            getMemoryCache().put(key, bitmap);
        }
    }

    public void removeBitmapFromMemoryCache(String key) {
        if (key != null) {
            getMemoryCache().remove(key);
        }
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    private void registerThemeReceiver() {
        // Without an activity no receiver is ever made, and then only low memory and destroy clear
        // the cache; the null check on the receiver stops a second registration.
        if (getActivity() == null || themeReceiver != null) {
            return;
        }
        appContext = getActivity().getApplicationContext();
        themeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Updated theme images are written over the old files, so cached copies are stale.
                clearCache();
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent through it in this
        // process arrive.
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(themeReceiver, new IntentFilter("com.pelnenix.themeUpdated"));
    }

    private void unregisterThemeReceiver() {
        if (themeReceiver != null && appContext != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(themeReceiver);
        }
        // Reset even when nothing was registered, so the fragment ends in the unregistered state.
        themeReceiver = null;
    }
}
