/*
 * Runs logout as a background task. Before it starts, screen rotation is locked and a progress
 * dialog is shown. The background step posts a logout request to the server only while a local
 * access token exists, then runs the shared logout cleanup. Afterwards the dialog is dismissed,
 * the delegate is notified and rotation is unlocked. The dialog fragment is held in a field that
 * is dropped on activity detach and found again by tag on reattach.
 */
package com.pelnenix.bearing.client.account;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

public class CleanupLogoutTask extends CustomAsyncTask<Void, Void, Void> {

    private FragmentActivity activity;
    private CleanupLogoutTaskDelegate delegate;
    private ThemedProgressDialogFragment progressDialogFragment;

    public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity != null) {
            ScreenLocker.disableScreenRotation(activity);
        }

        showProgressDialog();
    }

    @Override
    protected void onActivityDetached() {
        // The dialog is dropped on detach; on reattach the new activity's restored copy is taken,
        // or else a fresh one is built, since showProgressDialog creates a fragment only when the
        // field is null.
        dismissProgressDialog();
    }

    @Override
    protected void onActivityAttached() {
        activity = (FragmentActivity) getActivity();
        // The tag must match the one passed to show, so that a dialog restored with the new
        // activity is reused and not duplicated.
        progressDialogFragment = (ThemedProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment");
        if (progressDialogFragment == null) {
            showProgressDialog();
        }
    }

    private void showProgressDialog() {

        if (activity != null) {

            // Only create a new fragment if we don't have one.
            if (progressDialogFragment == null) {
                progressDialogFragment = new ThemedProgressDialogFragment();
                progressDialogFragment.setTitle(activity.getString(R.string.dialog_log_out));
                // With no selected event, the dialog uses its app-level style.
                if (Event.getSelectedEvent() == null) {
                    progressDialogFragment.setType(ThemedProgressDialogFragment.Type.APP_LEVEL);
                }
            }
            // Showing is skipped while the activity is finishing, but the fragment stays in the
            // field so a later dismiss still reaches it.
            if (!activity.isFinishing()) {
                progressDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }

        // Cleared even when nothing was shown, so the next showProgressDialog builds a fresh
        // fragment.
        progressDialogFragment = null;
    }

    @Override
    protected Void doInBackground(Void... aParams) {

        // The server is told only while a token is stored, and the cleanup below runs in every
        // case.
        if (AuthenticationHelper.isAuthenticated()) {

            // Notifies the server that the user is logging out
            AuthenticationHelper authenticationHelper = new AuthenticationHelper();
            String logoutUrl = authenticationHelper.buildLogOutUrl();

            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            // The response is not read, and cleanup goes ahead whatever the server returns.
            httpClient.synchronousPost(logoutUrl, null);
        }

        AuthenticationHelper.cleanupLogout();

        return null;
    }

    @Override
    protected void onPostExecute(Void aResult) {
        super.onPostExecute(aResult);

        dismissProgressDialog();

        if (delegate != null) {
            delegate.cleanupFinished();
        }

        // Rotation is unlocked only after the delegate has been notified, undoing the lock taken
        // in onPreExecute.
        if (activity != null) {
            ScreenLocker.enableScreenRotation(activity);
        }
    }
}
