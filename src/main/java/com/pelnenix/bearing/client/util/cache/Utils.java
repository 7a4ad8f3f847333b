/*
 * Gives the disk caches the app's external cache folder and tells them whether external storage
 * can be removed.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the disk caches may go: the app's cache folder on external storage, and whether that
 * storage can be removed.
 */
final class Utils {

    /**
     * Returns the platform's value unchanged, which can be null when external storage is
     * unavailable.
     */
    static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }
}
