/*
 * Reports how a load of typed content ends, with the cause when it failed.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told how the loading of something ends: loaded, failed or cancelled.
 *
 * @param <T> the type of the loaded content
 */
public interface ILoadableListener<T> {

    void didLoad(ILoadable<T> loadable);

    void didFailLoad(ILoadable<T> loadable, Throwable throwable);

    void didCancel(ILoadable<T> loadable);
}
