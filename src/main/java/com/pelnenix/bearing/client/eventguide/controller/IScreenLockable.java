/*
 * Lets ScreenLocker read and set a screen's orientation without depending on Activity;
 * updateLockState is the screen's hook to apply the rule again.
 */
package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation ScreenLocker may lock: portrait on phones, free on tablets.
 * Activities provide the two orientation methods themselves.
 */
public interface IScreenLockable {

    int getRequestedOrientation();

    void setRequestedOrientation(int requestedOrientation);

    /**
     * Applies the phone or tablet rule to this screen, normally through
     * {@link ScreenLocker#updateLockState(IScreenLockable)}.
     */
    void updateLockState();
}
