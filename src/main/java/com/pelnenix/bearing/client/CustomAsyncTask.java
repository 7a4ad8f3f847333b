/*
 * Keeps a background task pointed at whichever activity currently shows its screen. The
 * constructor finds the ApplicationDelegate once. onPreExecute registers the task with it, and
 * onPostExecute or either onCancelled removes it again, so the delegate holds the task only while
 * it runs. In between, the delegate swaps the activity through setActivity, which fires
 * onActivityDetached or onActivityAttached.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that follows the activity that started it across re-creation (rotation).
 * <p/>
 * From onPreExecute until it finishes or is cancelled the task is registered with
 * ApplicationDelegate under its activity's class. When a screen calls
 * {@link ApplicationDelegate#detach(Activity)} (before its activity goes away) the task loses its
 * activity and onActivityDetached runs; when the new activity of that class calls
 * {@link ApplicationDelegate#attach(Activity)} the task gets it and onActivityAttached runs. Use
 * getActivity() for the current one; it is null while detached.
 * <p/>
 * Subclasses that override onPreExecute, onPostExecute or onCancelled must call super.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Null when the application context is not an ApplicationDelegate; addTask and removeTask are
     * then both skipped.
     */
    private final ApplicationDelegate application;
    /**
     * Volatile because setActivity writes it on the main thread while doInBackground may read it
     * through getActivity on a worker thread.
     */
    private volatile Activity activity;

    public CustomAsyncTask(Activity activity) {
        this.activity = activity;

        // Without an activity the static application context is used, so the delegate is still
        // found, though onPreExecute will not register such a task.
        Context appContext = activity != null ? activity.getApplicationContext() : ApplicationDelegate.getContext();
        this.application = appContext instanceof ApplicationDelegate ? (ApplicationDelegate) appContext : null;
    }

    /**
     * @return the activity the task works for now, or null while it is detached
     */
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Called by ApplicationDelegate on the main thread; null detaches.
     */
    void setActivity(Activity activity) {
        this.activity = activity;
        // The field is set before the callback, so both hooks already see the new value through
        // getActivity.
        if (activity == null) {
            onActivityDetached();
        } else {
            onActivityAttached();
        }
    }

    /**
     * The activity went away (getActivity() is now null): drop anything that holds on to it, such
     * as dialogs.
     */
    protected void onActivityDetached() {
    }

    /**
     * A new activity of the same class took over (getActivity() returns it).
     */
    protected void onActivityAttached() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A task started with no activity, or with no delegate, is not registered and so is not
        // handed to a re-created activity.
        if (application != null && activity != null) {
            application.addTask(activity, this);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        unregister();
    }

    @Override
    protected void onCancelled(Result result) {
        // On cancel Android calls this overload, and AsyncTask's default of it goes on to
        // onCancelled(), so removeTask is reached from both.
        unregister();
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        unregister();
        super.onCancelled();
    }

    private void unregister() {
        if (application != null) {
            application.removeTask(this);
        }
    }
}
