/*
 * Declares only the two callbacks; when to call them is left to the screen that owns the
 * implementer.
 */
package com.pelnenix.bearing.client.global.model;

/**
 * Something (usually a list adapter) that must know when its screen is attached to or detached
 * from the window, so it can start or stop watching its data.
 */
public interface IAttachable {

    void onAttach();

    void onDetach();
}
