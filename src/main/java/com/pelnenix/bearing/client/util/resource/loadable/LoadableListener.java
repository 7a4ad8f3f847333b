/*
 * Reports the start and end of untyped image loads, one call per change of state.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told when the loading of a loadable starts, finishes or fails.
 */
public interface LoadableListener {

    void didStartLoading(ILoadable loadable);

    void didFinishLoading(ILoadable loadable);

    void didFailLoading(ILoadable loadable);
}
