package com.pelnenix.bearing.client.util;

/**
 * An exception that we can throw and catch to let the client know that an
 * operation failed because we don't have enough memory.
 */
public final class LowMemoryException extends Exception {

    public LowMemoryException(String message) {
        super(message);
    }

    public LowMemoryException(Throwable cause) {
        super(cause);
    }
}
