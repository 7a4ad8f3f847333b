/*
 * A one-method callback interface whose cleanupFinished takes no arguments, so it reports
 * completion but no success or failure.
 */
package com.pelnenix.bearing.client.account;

/**
 * Told on the UI thread when a logout started with
 * {@link AuthenticationHelper#logOut(android.support.v4.app.FragmentActivity, CleanupLogoutTaskDelegate)}
 * has finished: the server was told and the user's data was cleaned up.
 */
public interface CleanupLogoutTaskDelegate {

    void cleanupFinished();
}
