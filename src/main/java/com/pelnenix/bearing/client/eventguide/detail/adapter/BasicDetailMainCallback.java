/*
 * A single method that receives the tapped button as an int code.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a detail page's main section is tapped (0 note, 1 bookmark).
 */
public interface BasicDetailMainCallback {

    void bottomButtonClicked(int buttonType);
}
