/*
 * Carries one queued image download: the loadable to fetch, the processor that turns its bitmap
 * into a drawable, and whether the downloaded file should be decoded into a bitmap.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * equals and hashCode are not overridden, so sets and removals compare instances by identity.
 */
public class LoadableRequest {
    
    private final ILoadable loadable;
    private IDrawableProcessor drawableProcessor;
    /**
     * Defaults to false until setInflateBitmap is called. false means the file is only saved, with
     * no Bitmap decoded.
     */
    private boolean inflateBitmap;

    public LoadableRequest(ILoadable loadable, IDrawableProcessor processor) {
        this.loadable = loadable;
        this.drawableProcessor = processor;
    }
    
    public ILoadable getLoadable() {
        return this.loadable;
    }
    
    public IDrawableProcessor getProcessor() {
        return this.drawableProcessor;
    }
    
    public boolean isInflateBitmap() {
        return this.inflateBitmap;
    }
    
    public void setInflateBitmap(boolean inflateBitmap) {
        this.inflateBitmap = inflateBitmap;
    }
}
