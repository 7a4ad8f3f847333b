// Stand-in for the React Native bridge (com.facebook.react.bridge): no JavaScript runtime; marks the
// methods of a native module that JavaScript may call (kept at run time for reflection).
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
