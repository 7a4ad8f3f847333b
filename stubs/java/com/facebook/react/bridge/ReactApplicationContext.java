// Stand-in for the React Native bridge (com.facebook.react.bridge): no JavaScript runtime; the
// application context handed to native modules is just a wrapper around an Android Context.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Extends ContextWrapper directly; React Native's class extends ReactContext, whose methods are
 * missing here.
 */
public class ReactApplicationContext extends ContextWrapper {

    /**
     * Wraps the application context of the given context, as React Native does.
     */
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
