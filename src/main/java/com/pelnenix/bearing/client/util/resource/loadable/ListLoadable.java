package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * A loadable object for list images.
 *
 *
 */
public class ListLoadable extends ThemedLoadable {

    boolean isIcon = true;
    boolean useCacheDir = false;

    /**
     * The image path is derived from the url and the context, e.g.
     * events/eventOid/thumbnails/image for an event.
     * @param imageUrl  The url of the image.
     * @param type      The context (application or event) the image is in.
     */
    public ListLoadable(final String imageUrl, final DBContext.DBContextType type) {
        // The path is built before the url is stored because the parent constructor needs it.
        super(initAssetPath(imageUrl, type));
        setAssetUrl(imageUrl);
        setBundled(false);
    }

    public ListLoadable(final String imagePath, final String imageUrl, DBContext.DBContextType type,
                        boolean useCacheDir) {
        super(imagePath);
        this.useCacheDir = useCacheDir;
        // An explicit path always wins; one is derived from the url only when none is given.
        if (TextUtils.isEmpty(imagePath)) {
            if (!useCacheDir){
                setAssetPath(initAssetPath(imageUrl, type));
            } else {
                setAssetPath(initCachePath(imageUrl));
                // The size check runs only when a cache path is created, not on later reads.
                ensureMaxCacheSize();
            }
        }
        setAssetUrl(imageUrl);
        setBundled(false);
    }

    /**
     * Creates a loadable for an image within the selected event.
     * IE:  events/eventOid/thumbnails/image
     * @param url   The url of the image to download.
     */
    public ListLoadable(final String url) {
        this(url, DBContext.DBContextType.EVENT);
    }

    public ListLoadable(final String imagePath, final String imageUrl,
                        DBContext.DBContextType type){
        this(imagePath, imageUrl, type, false);
    }

    // Deletes the oldest cached file once the cache directory grows past the size limit.
    private void ensureMaxCacheSize() {
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();
        // The limit is 100000 bytes; only one oldest file is removed per call, so the folder can
        // stay above it.
        if (cacheDir != null && FilesystemUtil.getFolderSize(cacheDir) > 100000L) {
            FilesystemUtil.deleteOldest(cacheDir);
        }
    }

    /**
     *
     * @param isIcon true if the image is an icon.
     */
    public void setIcon(final boolean isIcon) {
        this.isIcon = isIcon;
    }

    @Override
    public boolean isIcon() {
        return isIcon;
    }

    @Override
    public String getAssetPath() {
        // In cache mode the path is rebuilt from the app cache dir on every call, so it follows
        // that directory rather than the stored full path.
        return !useCacheDir ? super.getAssetPath()
                            : ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + relPath;

    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ListLoadable) {
            ListLoadable candidate = (ListLoadable) obj;
            // Compares full resolved paths; a null path or url matches only another null.
            result = TextUtils.equals(candidate.getAssetPath(), getAssetPath())
                    && TextUtils.equals(candidate.getAssetUrl(), getAssetUrl());
        } else {
            result = super.equals(obj);
        }

        return result;
    }

    /**
     * Builds the relative asset path depending on the {@link DBContext.DBContextType}.
     * @param url  The URL of the asset
     * @param type The context (application or event)
     * @return The relative asset path.
     */
    static String initAssetPath(final String url, final DBContext.DBContextType type) {

        final String path;

        // Any type other than APP, including null, falls back to the event path.
        if (DBContext.DBContextType.APP == type) {
            path =  initAppPath(url);
        } else {
            path =  initEventPath(url);
        }

        return path;
    }

    static String initCachePath(String url) {
        return FilesystemUtil.sanitizeWebPath(url);
    }

    static String initEventPath(String url) {
        if (StringUtility.isNullOrEmpty(url)) {
            return null;
        } else {
            // The selected event is read at build time, so a later switch of event does not move
            // this path.
            return String.format("events/%s/thumbnails/", Event.getSelectedEventOid()) + FilesystemUtil.sanitizeWebPath(url);
        }
    }


    /**
     * Builds the application-level thumbnail path for the asset.
     * @param url   The URL of the asset.
     * @return The relative path.
     */
    public static String initAppPath(final String url) {
        return TextUtils.isEmpty(url) ? null : "thumbnails/" + FilesystemUtil.sanitizeWebPath(url);
    }
}
