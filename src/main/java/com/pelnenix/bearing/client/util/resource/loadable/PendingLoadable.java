package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A custom loadable that has a parallel loadable which may be used as a stand-in for the original
 * while the original is loading.  As soon as the original loading is complete, the stand-in is no
 * longer used.
 *
 *
 */
public class PendingLoadable extends BaseLoadable {

    /**
     * Only the themed loadable answers path, url, id and load events; the fallback is only held
     * here.
     */
    ILoadable _fallback;
    ILoadable _themed;

    public PendingLoadable(final ILoadable themed, final ILoadable fallback) {
        setThemed(themed);
        setFallback(fallback);
    }

    /**
     * Sets the isFallback flag on the fallback as true.
     */
    public void setFallback(ILoadable fallback) {
        _fallback = fallback;
        // Only BaseLoadable fallbacks can be marked; other ILoadable types are stored unmarked.
        if (_fallback instanceof BaseLoadable) {
            ((BaseLoadable)_fallback).setIsFallback(true);
        }
    }

    public ILoadable getFallback() {
        return _fallback;
    }

    public void setThemed(ILoadable themed) {
        _themed = themed;
    }

    public ILoadable getThemed() {
        return _themed;
    }

    @Override
    public String getAssetPath() {
        return _themed != null ? _themed.getAssetPath() : null;
    }

    @Override
    public String getAssetUrl() {
        return _themed != null ? _themed.getAssetUrl() : null;
    }

    @Override
    public int getId() {
        return _themed != null ? _themed.getId() : 0;
    }

    @Override
    public boolean exists() {
        // A missing themed loadable reads as not existing, so the fallback keeps being used.
        return _themed != null && _themed.exists();
    }

    @Override
    public boolean isBundled() {
        return _themed != null && _themed.isBundled();
    }

    @Override
    public boolean isIcon() {
        return getThemed() != null && getThemed().isIcon();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;

        if (obj instanceof PendingLoadable) {
            final PendingLoadable pending = (PendingLoadable) obj;

            final String path = pending.getAssetPath();
            final String url = pending.getAssetUrl();
            final boolean tinted = pending.isTintable();

            // Null paths and urls compare equal to each other here, as in ThemedLoadable.equals.
            result = (path == null ? getAssetPath() == null : path.equals(getAssetPath())) &&
                     (url == null ? getAssetUrl() == null : url.equals(getAssetUrl())) &&
                     isTintable() == tinted;
        } else {
            result = super.equals(obj);
        }

        return result;
    }

    @Override
    public void didStartLoad(boolean isLocal) {
        // Load events go only to the themed loadable; the fallback gets none.
        if (getThemed() != null) {
            getThemed().didStartLoad(isLocal);
        }
    }

    @Override
    public void didFinishLoad(boolean isLocal) {
        if (getThemed() != null) {
            getThemed().didFinishLoad(isLocal);
        }
    }

    @Override
    public void didFailLoad(boolean isLocal) {
        if (getThemed() != null) {
            getThemed().didFailLoad(isLocal);
        }
    }
}
