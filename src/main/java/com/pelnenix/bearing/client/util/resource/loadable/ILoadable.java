/*
 * Describes one image by its resource id, local path and download url, and lets loaders report
 * progress back to it. Providers choose a source from these values: bundled or path-less loadables
 * are read by id and then by bundle path, and the others from the file at their path. An image
 * that does not exist yet is fetched from its url first. Tint state travels with the loadable so
 * that processors and WorkerTask's identity check can use it.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that can be loaded: a bundled resource, a file on local storage, or a file that must
 * first be downloaded from its asset url to its asset path.
 *
 * @param <T> the type of the loaded content, for listeners typed by it (ILoadable&lt;User&gt;);
 *            the image loadables use the raw type
 */
public interface ILoadable<T> {

    /**
     * @return the path of the image: a full local path, a path inside the install bundle (when
     * {@link #isBundled()}), or null when the image is known by resource id only
     */
    String getAssetPath();

    /**
     * @return the url the image is downloaded from, or null
     */
    String getAssetUrl();

    /**
     * @return the resource id of the image, 0 when there is none
     */
    int getId();

    /**
     * @return true when the image can be loaded without downloading it
     */
    boolean exists();

    /**
     * @return true when the image is part of the install bundle
     */
    boolean isBundled();

    boolean isIcon();

    /**
     * Called when loading starts.
     * @param isLocal true for a load from local storage, false for a download
     */
    void didStartLoad(boolean isLocal);

    /**
     * Called when loading has finished.
     * @param isLocal true for a load from local storage, false for a download
     */
    void didFinishLoad(boolean isLocal);

    /**
     * Called when loading has failed.
     * @param isLocal true for a load from local storage, false for a download
     */
    void didFailLoad(boolean isLocal);

    /**
     * Deletes the local copy of the image, so that it is downloaded again.
     */
    void invalidate();

    /**
     * @return true when the image is to be tinted with {@link #getThemedTintColor()}
     */
    boolean isTintable();

    /**
     * Compared by WorkerTask.isSameImage together with isTintable, so loads that differ only in
     * tint color count as different images.
     */
    int getThemedTintColor();

    void setThemedTintColor(int tintColor);

    /**
     * @return true once {@link #setThemedTintColor(int)} has been called
     */
    boolean isTinted();
}
