/*
 * Base class for detail pages backed by a SyncObject subclass. onActivityCreated starts a
 * thread-pool AsyncTask that fills dataModel through buildDataModel and then runs
 * buildOtherObjects. Back on the main thread, and only while the fragment is attached, it logs the
 * page view under the title from setupTitleBarText and calls onFinishFetchingAllRelatedObjects.
 * Subclasses supply the table, model class and title hooks. They can also use the helpers for
 * access checks, the note dialog and the optional login prompt.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * The detail page of one record (arguments {@code tableName} and {@code oid}, as the detail url
 * carries them): the record is looked up and the page's other objects are built in the
 * background, then {@link #onFinishFetchingAllRelatedObjects()} shows them.
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {

    /**
     * Null until the background task has run, and it stays null when the lookup finds nothing.
     * Subclasses read it from onFinishFetchingAllRelatedObjects on.
     */
    private T dataModel;

    protected abstract String getTableName();

    /**
     * The class handed to SyncObject.findFirstByOid, and so the table the record is searched in.
     */
    abstract Class<? extends T> getDataModelClass();

    /**
     * Sets the screen's title from the record; returns it.
     */
    protected abstract String setupTitleBarText();

    /**
     * The record's title where it is shared.
     */
    protected abstract String getDetailContentTitle();

    /**
     * Hears about a photo the user shares from the page, or null.
     */
    protected abstract SocialSharingListener getPhotoSharingListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment and its subclasses add items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup and the building run off the main thread. The thread-pool executor keeps them
        // from waiting behind other serial AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dataModel = buildDataModel();
                // Runs after dataModel is assigned, so a subclass may read the record here. The
                // saved state is passed through so it can restore its own objects.
                buildOtherObjects(savedInstanceState);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The user may have left while the task ran; without this check the title,
                // analytics and display hooks would run on a detached fragment.
                if (isAdded()) {
                    TrackedParameterMap metricsStringValues = new TrackedParameterMap();
                    // setupTitleBarText both sets the screen title and returns the text that is
                    // logged as the viewed page's title.
                    metricsStringValues.put(TrackedParameterType.VIEW_TITLE, setupTitleBarText());
                    // The page view is logged with the table name and the full arguments, so the
                    // record's oid goes with it.
                    AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, getTableName(), getArguments(), metricsStringValues);
                    onFinishFetchingAllRelatedObjects();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return the record of the page, or null when there is none
     */
    protected T buildDataModel() {
        // The lookup uses the oid argument from getOid, which is null when the fragment has no
        // arguments.
        return SyncObject.findFirstByOid(getDataModelClass(), getOid());
    }

    /**
     * Builds what the page shows besides the record; runs in the background after
     * {@link #buildDataModel()}.
     */
    protected void buildOtherObjects(Bundle savedInstanceState) {
    }

    /**
     * Shows what was built; runs on the main thread.
     */
    protected void onFinishFetchingAllRelatedObjects() {
    }

    public T getDataModel() {
        return dataModel;
    }

    protected String getOid() {
        // Null when the fragment was created without arguments, as well as when the oid key is
        // absent.
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * @return true when the action cannot go ahead yet (the user is asked to log in or to get
     * access first)
     */
    protected boolean actionRedirected(SyncableAction action) {
        // Outside a GuideActivity no access check is made, and the action is never redirected.
        return getActivity() instanceof GuideActivity
                && ((GuideActivity) getActivity()).getAccessHandler().handleAccess(action, null, null);
    }

    /**
     * Opens the note of the record for editing.
     */
    protected void showDetailEditNotesFragment() {
        // The note is keyed by this page's table name and oid, so each record has its own.
        DetailEditNotesFragment.newInstance(getTableName(), getOid()).show(getFragmentManager(), DetailEditNotesFragment.TAG);
    }

    /**
     * Offers a logged out user to log in so that the action's data syncs, once per sync key; the
     * user who declines goes on through {@link DetailOptionallyLoginCallback#onOptionalLoginIgnored}
     * with the dialog's {@code optionalLoginDialogType} argument set to the type.
     */
    protected void showLoginOptionDialog(String syncKey, final int type) {
        // No prompt is shown outside a GuideActivity, because only it provides the access handler.
        if (!(getActivity() instanceof GuideActivity)) {
            return;
        }
        ((GuideActivity) getActivity()).getAccessHandler().redirectToLoginPage(true, syncKey, null,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        // Nothing happens unless the subclass implements
                        // DetailOptionallyLoginCallback. The type is written into the dialog's
                        // arguments so the callback can tell which prompt was declined.
                        if (DetailFragment.this instanceof DetailOptionallyLoginCallback && dialog.getArguments() != null) {
                            dialog.getArguments().putInt("optionalLoginDialogType", type);
                            ((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(dialog);
                        }
                    }
                });
    }
}
