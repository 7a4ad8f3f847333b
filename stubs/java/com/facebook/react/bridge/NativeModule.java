// Stand-in for the React Native bridge (com.facebook.react.bridge): no JavaScript runtime; a native
// module is a plain Java object with a name.
package com.facebook.react.bridge;

/**
 * React Native's interface declares more methods than getName.
 */
public interface NativeModule {

    /**
     * The name JavaScript would use to reach this module.
     */
    String getName();
}
