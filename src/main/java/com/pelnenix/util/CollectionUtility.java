/*
 * Static filtering helper. filter walks the source once and asks the predicate about each element,
 * keeping both order and duplicates in the returned list.
 */
package com.pelnenix.util;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionUtility {

    /**
     * Decides whether an element is kept by filter.
     */
    public interface Predicate<T> {
        boolean apply(T type);
    }

    private CollectionUtility() {
    }

    /**
     * Returns a new collection holding, in iteration order, the elements of target that the
     * predicate keeps. The target is not changed; a null target gives an empty collection.
     */
    public static <T> Collection<T> filter(Collection<T> target, Predicate<? super T> predicate) {
        Collection<T> result = new ArrayList<T>();
        if (target != null) {
            for (T element : target) {
                // The predicate is called only for existing elements, so a null predicate fails on
                // the first element but not on an empty or null target.
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
