/*
 * Links request handlers into a chain of responsibility by setting each new handler as the
 * successor of the one before it, and hands back the head of the chain.
 */
package com.pelnenix.bearing.client.util.request;

import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * Builds a chain of {@link RequestHandler}s in the order they are added: each handler becomes the
 * successor of the one added before it. The first handler is the entry point of the chain.
 */
public class RequestBuilder {
    private RequestHandler firstHandler;
    /**
     * Tail of the chain. It is non-null whenever firstHandler is, so the successor call below
     * never runs on null.
     */
    private RequestHandler lastHandler;

    /**
     * Appends a handler to the end of the chain. A null handler is ignored.
     *
     * @param requestHandler the handler that runs after the ones already added
     * @return this builder
     */
    public RequestBuilder chainRequest(RequestHandler requestHandler) {
        if (requestHandler != null) {
            if (firstHandler == null) {
                firstHandler = requestHandler;
            } else {
                // Example: chainRequest(a), chainRequest(null), chainRequest(b) sets b as the
                // successor of a, and build returns a.
                lastHandler.setSuccessorRequest(requestHandler);
            }
            lastHandler = requestHandler;
        }
        return this;
    }

    /**
     * @return the first handler of the chain, to be given the request; null when nothing was added
     */
    public RequestHandler build() {
        return firstHandler;
    }
}
