/*
 * Holds what a download placeholder needs once the file arrives: which loadable it is, which view
 * to update and which processor builds the drawable. The fields are public and are set by whoever
 * creates the placeholder.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

import java.lang.ref.WeakReference;

/**
 * What a placeholder drawable waits for: the loadable being downloaded, the view to put it in and
 * the processor that makes the final drawable.
 */
public class PendingLoadableState {

    public ILoadable loadable;
    /** Weak, so a pending download does not keep the view alive. */
    public WeakReference<View> viewRef;
    public IDrawableProcessor processor;

    @Override
    public String toString() {
        // Prints only the loadable and leaves the view reference and processor out of logs.
        return "PendingLoadableState{loadable=" + loadable + "}";
    }
}
