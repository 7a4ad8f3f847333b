package com.pelnenix.view.util;

import android.view.View;

/**
 * A list row (ViewHolder) whose content can be swiped aside to show the actions behind it; see
 * {@link ItemTouchCallback}.
 */
public interface ISwipable {

    /**
     * @return true when the row may be swiped now (for example only a downloaded event can be
     * deleted)
     */
    boolean isSwipable();

    /**
     * @return the view that moves with the swipe; the views behind it stay in place
     */
    View getContentView();
}
