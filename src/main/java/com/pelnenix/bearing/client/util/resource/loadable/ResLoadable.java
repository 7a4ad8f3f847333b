/*
 * Describes an image packaged with the app and found by its resource id alone: it has no path or
 * url, always reports itself as existing and bundled, and ignores load events.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An ILoadable backed by a bundled resource id.
 * 
 *
 */
public class ResLoadable extends BaseLoadable {

    /**
     * Stays 0 unless the constructor or setId gives another value; exists() does not check it.
     */
    private int _id = 0;

    public ResLoadable(final int id) {
        setId(id);
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    public void setId(final int id) {
        _id = id;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isBundled() {
        return true;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public void didStartLoad(boolean isLocal) {
    }

    @Override
    public void didFinishLoad(boolean isLocal) {
    }

    @Override
    public void didFailLoad(boolean isLocal) {
    }

    /**
     * Will do nothing.  Bundled resources are not deleted.
     */
    @Override
    public void invalidate() {

    }
}
