/*
 * The contract for a marker popup: set the item first, then call show to fill and get the view,
 * and later call dismiss.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.view.View;

import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

/**
 * A popup shown over a map for one marker's location.
 */
public interface IMapPopup {
    void setItem(ILocationItem item);

    /**
     * Fills the popup for the current item and returns its view.
     *
     * @param parent the map the popup is shown over
     */
    View show(View parent);

    void dismiss();
}
