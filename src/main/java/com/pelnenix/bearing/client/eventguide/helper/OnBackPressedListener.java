package com.pelnenix.bearing.client.eventguide.helper;

/**
 * Gets the first look at a back press in AViewController.
 */
public interface OnBackPressedListener {

    /**
     * @return true when the back press was consumed, so the activity does not go back itself
     */
    boolean onBackPressed();
}
