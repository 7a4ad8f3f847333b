/*
 * An IOException for failed response parsing that carries the underlying exception as its cause.
 */
package com.pelnenix.net.response;

import java.io.IOException;

/**
 * Exception raised while parsing response content.
 **/
public class ResultException extends IOException {
    protected Throwable cause = null;

    public ResultException(){}

    public ResultException(Throwable th) {
        // th must be non-null, because its message is read immediately.
        super(th.getMessage());
        cause = th;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
