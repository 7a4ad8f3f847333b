/*
 * Maps the device's screen density to one of five density buckets and builds resource directory
 * names and server asset suffixes from it. The bucket and its lowercase name are computed on first
 * use from the application context's display metrics. Both are then kept in static fields, so a
 * later density change is not picked up. The URL helpers replace a ":size" placeholder with the
 * bucket-specific suffix.
 */
package com.pelnenix.bearing.client.util.resource;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

public abstract class BucketUtil {

	/**
	 * These caches are filled lazily without synchronization, so two first calls made at once may
	 * each compute the value.
	 */
	private static DisplayBucket cachedResourceBucket;
	private static String cachedResourceBucketName;
	

	public enum DisplayBucket {
		// Bucket       dpi converted value
		LDPI(120),		//  120
		MDPI(160), 		//  160
		HDPI(240), 		//  240
		XHDPI(320),		//  320
		XXHDPI(480);	//  480
		private final int _value;

		DisplayBucket(int val) {
			_value = val;
		}

		public int value() {
			return _value;
		}
		
		/**
		 * Overloads the enum's built-in valueOf(String) to take a dpi value instead. TV density is
		 * grouped with HDPI, and any density without its own case goes to nearest.
		 */
		public static DisplayBucket valueOf(int densityDpi) {
			DisplayBucket retVal;
			switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				retVal = LDPI;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				retVal = MDPI;
				break;
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_TV:
				retVal = HDPI;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				retVal = XHDPI;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				retVal = XXHDPI;
				break;
			default:
				retVal = nearest(densityDpi);
				break;
			}

			return retVal;
		}
		
		/**
		 * Rounds down to the largest bucket whose dpi is not above the input. For example, 400
		 * gives XHDPI because 320 <= 400 < 480. Anything below 160, including values under 120,
		 * gives LDPI.
		 */
		protected static DisplayBucket nearest(int myDpi){
			DisplayBucket retBucket = LDPI;
			if(myDpi >= XXHDPI.value()){
				
				retBucket = XXHDPI;
			}
			else if( myDpi >= XHDPI.value()){
				retBucket = XHDPI;
			}
			else if(myDpi >= HDPI.value()){
				retBucket = HDPI;
			}
			else if(myDpi >= MDPI.value()){
				retBucket = MDPI;
			}
			return retBucket;
		}
	}
	public static String getResourceBucketDir() {
		// For example, an XHDPI device gives "drawable-xhdpi".
		return "drawable-" + getBucket();
	}

    public static String getServerAssetPostfix() {
        return "android-" + getBucket();
    }
	
    /**
     * Locale.ENGLISH keeps the lowercasing independent of the device locale, so "XHDPI" always
     * becomes "xhdpi".
     */
    static String getBucket() {
	
		if (cachedResourceBucketName == null) {
			cachedResourceBucketName = getDisplayBucket().toString().toLowerCase(Locale.ENGLISH);
		}

		return cachedResourceBucketName;
	}

	public static DisplayBucket getDisplayBucket() {
		if (cachedResourceBucket == null) {
			DisplayMetrics dm = ApplicationDelegate.getContext().getResources().getDisplayMetrics();
			cachedResourceBucket = DisplayBucket.valueOf(dm.densityDpi);
		}

		return cachedResourceBucket;
	}
	
	public static String parseBucketFlag(String url){
		if (!TextUtils.isEmpty(url) && url.contains(":size")){
			// Every occurrence is replaced. On an XHDPI device, "img_:size.png" becomes
			// "img_android-xhdpi.png".
			url = url.replace(":size", getServerAssetPostfix());
		}
		return url;
	}
    public static String parseThumbBucketFlag(String url){
        if (!TextUtils.isEmpty(url) && url.contains(":size")){
            // Same substitution with a thumbnail prefix, giving "thumb-android-xhdpi" on an XHDPI
            // device.
            url = url.replace(":size", String.format("thumb-%s", getServerAssetPostfix()));
        }
        return url;
    }
	public static String addBucketPrefixIfNeeded(String imageAbsolutePath) {
		// A null path, or one that already starts with "drawable", is returned unchanged.
		// Otherwise "icon.png" becomes "drawable-hdpi/icon.png" on an HDPI device.
		if (imageAbsolutePath != null &&
				! imageAbsolutePath.startsWith("drawable")) {
			String prefix = BucketUtil.getResourceBucketDir();
			imageAbsolutePath = prefix + "/" + imageAbsolutePath;
		}

		return imageAbsolutePath;
	}

	public static boolean isHighResBucket() {
		boolean isHighRes = false;

		// Only the XHDPI and XXHDPI buckets count as high resolution.
		switch (BucketUtil.getDisplayBucket()) {
			case XHDPI:
			case XXHDPI:
				isHighRes = true;
				break;
			default:
				isHighRes = false;
		}

		return isHighRes;
	}
}
