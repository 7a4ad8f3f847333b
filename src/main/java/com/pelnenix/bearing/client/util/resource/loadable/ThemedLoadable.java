/*
 * Represents an image by a relative path and a remote url, each passed through
 * BucketUtil.parseBucketFlag before storage, plus flags for bundling and tinting and a numeric id.
 * The bundled flag decides how the path is resolved: bundled loadables return the stored relative
 * path, others get a full local path from FilesystemUtil. Equality compares resolved path, url,
 * tintability and tint color; load events are ignored.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A general {@code ILoadable} implementation that has a flag so that it knows where to search for
 * the icon: local disk vs. install bundle.
 * 
 *
 */
public class ThemedLoadable extends BaseLoadable {

    private static final String TAG = ThemedLoadable.class.getSimpleName();
    /**
     * Stored relative path; getAssetPath resolves it on each call, so changing the bundled flag
     * later changes the returned path.
     */
    String relPath;
    String remotePath;
    private boolean isBundled;
    private int id;
    private boolean isTintable = false;

    public ThemedLoadable(final String imagePath) {
        setAssetPath(imagePath);
        // Only a path is given, so the image is treated as bundled and the url stays null.
        this.isBundled = true;
        this.isTintable = false;
    }

    public ThemedLoadable(final String imagePath, final String imageUrl) {
        setAssetPath(imagePath);
        setAssetUrl(imageUrl);
        setBundled(false);
        this.isTintable = false;
    }
    
    /**
     * Constructor to parse the tintable flag
     * @param drawableKey json object describing the drawable
     */
    public ThemedLoadable(final JSONObject drawableKey) {
        if (drawableKey != null) {
            try {
                // getString throws on a missing key and skips the rest: no "path" leaves path, url
                // and tint flag unset, and no "uri" leaves the url unset and tinting off.
                setAssetPath(drawableKey.getString("path"));
                setAssetUrl(drawableKey.getString("uri"));
                this.isTintable = drawableKey.optBoolean("tintable", false);
            } catch (JSONException e) {
                CCLogger.warn(TAG, String.format("There was a problem parsing the JSON = %s - %s", drawableKey, e.getMessage()));
            }
        }
        // Set outside the try, so even a null or unparsable JSON object yields a non-bundled
        // loadable.
        this.isBundled = false;
    }

    public void setId(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getAssetUrl() {
        return remotePath;
    }
    void setAssetUrl(final String imageUrl) {
        remotePath = BucketUtil.parseBucketFlag(imageUrl);
    }

    public void setBundled(final boolean bundled) {
        this.isBundled = bundled;
    }

    @Override
    public String getAssetPath() {
        return isBundled() ? relPath : FilesystemUtil.getFullLocalPathFor(relPath);
    }
    void setAssetPath(final String imagePath) {
        relPath = BucketUtil.parseBucketFlag(imagePath);
    }

    @Override
    public boolean exists() {
        // A null relative path never exists; otherwise a bundled loadable counts as existing even
        // when no file is at the path.
        return relPath != null && (new File(getAssetPath()).exists() || isBundled());
    }

    @Override
    public boolean isBundled() {
        return isBundled;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ThemedLoadable) {
            ThemedLoadable candidate = (ThemedLoadable) obj;
            // A null path or url matches only a null one; tint color takes part in equality.
            result = (candidate.getAssetPath() == null ? getAssetPath() == null : candidate.getAssetPath().equals(getAssetPath())) &&
                     (candidate.getAssetUrl() == null ? getAssetUrl() == null : candidate.getAssetUrl().equals(getAssetUrl())) &&
                     candidate.isTintable == isTintable() && candidate.getThemedTintColor() == getThemedTintColor();
        } else {
            result = super.equals(obj);
        }

        return result;
    }

    @Override
    public void didStartLoad(boolean isFallback) {
    }

    @Override
    public void didFinishLoad(boolean isFallback) {
    }

    @Override
    public void didFailLoad(boolean isFallback) {
    }

    @Override
    public boolean isTintable() {
        return isTintable;
    }
}
