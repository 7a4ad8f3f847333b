/*
 * Finds a row image by reading the string under the themed key of a JSON item and asking a
 * ResourceProxy for the matching loadable. The proxy is held weakly, so the binder does not keep
 * it alive, and once it has been collected every lookup yields null.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBinder extends ImageBinder {

    private final String themedKey;

    private final String imageKey;

    private WeakReference<ResourceProxy> proxyRef;

    public ThemeBinder(int boundResId, String themedImageKey, String imageKey, DBContext.DBContextType dbContextType, ResourceProxy proxy) {
        super(boundResId, dbContextType);
        this.themedKey = themedImageKey;
        this.imageKey = imageKey;
        proxyRef = new WeakReference<ResourceProxy>(proxy);
    }

    public String getThemedKey() {
        return themedKey;
    }

    public String getImageKey() {
        return imageKey;
    }

    protected ResourceProxy getProxy() {
        return proxyRef != null ? proxyRef.get() : null;
    }

    @Override
    public boolean hasLoadableKeys() {
        return themedKey != null;
    }

    @Override
    public ILoadable getLoadable(Object in) {
        // The proxy is dereferenced once and passed on, so it cannot be cleared between the null
        // check and its use.
        return getLoadable(getProxy(), in);
    }

    private ILoadable getLoadable(ResourceProxy proxy, Object in) {
        ILoadable retrn = null;
        if (proxy != null && in instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) in;
            try {
                // A missing themed key, or a JSONException while reading it, leaves the result
                // null instead of failing the row.
                if (jsonObject.has(getThemedKey())) {
                    retrn = proxy.getLoadable(jsonObject.getString(getThemedKey()));
                }
            } catch (JSONException ex) {
                // ignored; no loadable is returned
            }
        }
        return retrn;
    }
}
