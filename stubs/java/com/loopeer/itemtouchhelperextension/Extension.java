// Stand-in for Loopeer's ItemTouchHelperExtension library: a ViewHolder that implements this is
// swiped open to reveal its actions instead of being swiped away.
package com.loopeer.itemtouchhelperextension;

public interface Extension {

    /**
     * Width in pixels of the actions behind the row; a swipe stops (and the row stays open) there.
     */
    float getActionWidth();
}
