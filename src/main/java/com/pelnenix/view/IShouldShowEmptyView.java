/*
 * Lets a list ask its adapter when its empty view should show.
 */
package com.pelnenix.view;

/**
 * An adapter that can tell whether its list should show the empty view.
 */
public interface IShouldShowEmptyView {

    boolean shouldShowEmpty();
}
