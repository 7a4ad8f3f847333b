// Stand-in for the React Native bridge (com.facebook.react.bridge): no JavaScript runtime; a base
// native module that keeps the ReactApplicationContext it was created with.
package com.facebook.react.bridge;

/**
 * Implements NativeModule directly, whereas React Native's class extends BaseJavaModule.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
