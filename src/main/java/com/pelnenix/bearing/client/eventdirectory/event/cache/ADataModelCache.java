package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

/**
 * Abstract concrete cache usually used for easy settings accesses.
 *
 * @param <T> The concrete object type for the cache to be stored.
 */
public abstract class ADataModelCache<T> {

    /**
     * The actual cache object.
     */
    private T _cache;

    /**
     * Hidden constructor.  Use {@link #getCache()} to get the actual cache.
     */
    protected ADataModelCache() {
    }

    /**
     * Returns the cache.
     *
     * @return The cached object.
     */
    public T getCache() {
        // The cache is loaded lazily on first access; a persisted value wins over a fresh one, and
        // newCache() is only called when nothing was restored.
        if (_cache == null) {
            _cache = restoreCache();
            if(_cache == null){
                _cache = newCache();
            }
        }
        return _cache;
    }

    /**
     * Restores the cache from the settings.
     *
     * @return The deserialized, persisted cache.
     */
    @SuppressWarnings("unchecked")
    protected T restoreCache() {
        // The unchecked cast means a stored value of another type fails only where T is later
        // used, not here.
        return (T) SettingsHelper.settingJSONForName(getCacheKey(), getDBContext());
    }

    /**
     * Saves the cache to the settings.
     */
    protected void save() {
        // Persisting goes through setCache, so a null in-memory cache is replaced by newCache()
        // before it is written.
        setCache(_cache);
    }

    /**
     * Sets a cache and persists it to the settings.  If null is passed a new cache is instantiated.
     *
     * @param newCache A concrete object of T cache.
     */
    protected void setCache(T newCache) {
        // A null argument is replaced by a fresh cache, so callers can reset the stored value by
        // passing null.
        if(newCache == null){
            newCache = newCache();
        }
        _cache = newCache;
        // Guards against newCache() itself returning null; in that case nothing is written and
        // _cache stays null.
        if (newCache != null) {
            switch (getDBContext()) {
                case EVENT:
                    // The persisted form is the object's toString(), so T must serialize itself as
                    // text that restoreCache can read back.
                    SettingsHelper.saveEventSettingValueForName(newCache.toString(), getCacheKey(), true);
                    break;
                case APP:
                    SettingsHelper.saveAppSettingValueForName(newCache.toString(), getCacheKey());
                    break;
                // Contexts other than EVENT and APP keep the value in memory only and never
                // persist it.
                default:
                    break;
            }
        }
    }

    /**
     * Returns the key for the key-value used to persist the cache.
     *
     * @return The settings key of the cache.
     */
    protected abstract String getCacheKey();

    /**
     * Returns a new instance of the cache type T.
     *
     * @return Any object of type T.
     */
    protected abstract T newCache();

    /**
     * Returns the context for which to persist the cache.
     *
     * @return Either an {@link DBContext.DBContextType#APP} or an {@link DBContext.DBContextType#EVENT}
     */
    protected abstract DBContext.DBContextType getDBContext();
}
