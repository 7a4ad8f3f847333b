/*
 * Supplies shared behaviour that subclasses build on: deleting the local file at getAssetPath,
 * splitting that path into folder and file name, a readable description, and state for themed
 * tinting and the fallback flag. Each helper calls the subclass's getAssetPath or getAssetUrl, so
 * results follow whatever path the subclass computes at call time.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

/**
 * An abstract class for loadables to override.
 *
 *
 */
public abstract class BaseLoadable implements ILoadable {

    private static final String TAG = BaseLoadable.class.getSimpleName();

    /**
     * Set to true on a fallback by PendingLoadable.setFallback and only read back through
     * isFallback().
     */
    private boolean isFallback;
    private boolean isTinted;
    private int themedTintColor = DrawableTintingUtil.MIDDLE_GRAY; // default grey tint

    /**
     * Deletes the image located at the path from getAssetPath.
     */
    @Override
    public void invalidate() {
        String path = getAssetPath();
        // TextUtils.isEmpty covers both null and an empty path, so either deletes nothing; a
        // failed delete is only logged, never thrown.
        if (!TextUtils.isEmpty(path)) {
            File image = new File(getAssetPath());
            if (image.exists()) {
                CCLogger.verbose(TAG, "invalidate: ", "deleted icon at " + getAssetPath());
                if (!image.delete()) {
                    CCLogger.warn(TAG, "invalidate", String.format("Failed to delete asset at path %s", getAssetPath()));
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");

        result.append("path=");
        result.append(getAssetPath());
        result.append(" ");

        result.append("url=");
        result.append(getAssetUrl());
        result.append("}");

        // Class.toString adds a "class " prefix and the full class name, so output reads like
        // "class <full name> {path=a/b.png url=null}".
        return ((Object) getClass()) + " " + result.toString();
    }

    public String getAssetBasePath() {
        String result = null;
        String path = getAssetPath();
        if (path == null) {
            result = null;
        } else {
            // Keeps everything up to and including the last slash: "events/7/thumbnails/a.png"
            // gives "events/7/thumbnails/", and a path with no slash gives "".
            int lastIndex = path.lastIndexOf("/");
            if (lastIndex >= 0) {
                result = path.substring(0, lastIndex + 1);
            } else {
                result = "";
            }
        }
        return result;
    }

    public String getAssetName() {
        String result = null;

        String assetPath = getAssetPath();
        if (assetPath == null) {
            result = null;
        } else if ("".equals(assetPath.trim())) {
            result = "";
        } else {
            String basePath = getAssetBasePath();

            // The name is whatever follows the base path, so "events/7/thumbnails/a.png" gives
            // "a.png", while a path ending in a slash gives "".
            if (assetPath.length() > basePath.length()) {
                result = assetPath.substring(basePath.length());
            } else {
                result = "";
            }
        }

        return result;
    }

    @Override
    public boolean isTintable() {
        return false; // by default it's not tintable. Subclasses can override if needed
    }

    @Override
    public int getThemedTintColor() {
        return themedTintColor;
    }

    @Override
    public void setThemedTintColor(int tintColor) {
        // The flag stays true once set; nothing here clears it, even if the default gray is passed
        // back in.
        isTinted = true;
        themedTintColor = tintColor;
    }

    public boolean isFallback() {
        return isFallback;
    }

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }

    /**
     * Checks if the loadable was tinted through setThemedTintColor
     * @return true if was tinted.
     */
    @Override
    public boolean isTinted() {
        return isTinted;
    }
}
