package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Receives what a list loader handler loads (full-text search and multilevel lists): the result,
 * a cursor or an adapter, and the reset of the loader.
 */
public interface FTSCallback {

    /**
     * @param result the loaded data, as the handler's loader delivers it; may be null
     */
    void onLoaderResult(Object result);

    /**
     * The loaded data is no longer valid; drop every reference to it.
     */
    void onLoaderReset();
}
