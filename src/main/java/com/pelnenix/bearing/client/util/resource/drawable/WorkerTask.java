/*
 * Loads one image off the UI thread and delivers the result to a view only if that view still
 * shows the placeholder bound to this task. The static helpers read that binding from the view's
 * pending drawable: getWorkerTask finds the task, and cancelPotentialWork uses it to keep a
 * duplicate task or cancel a stale one before a new load starts. Subclasses supply doInBackground
 * and may override onFinished to learn the outcome.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.WeakReference;

/**
 * Background task that loads the drawable of one loadable for one view. While it runs, the view
 * shows an {@link AsyncDrawable} bound to this task; when it is done, the result replaces that
 * placeholder, unless the view has been given another image (or another task) in the meantime.
 *
 * @param <Params> the parameter type of the task
 */
public abstract class WorkerTask<Params> extends AsyncTask<Params, Void, Drawable> {

    private final WeakReference<View> viewReference;
    private final ILoadable loadable;

    protected WorkerTask(final View view, final ILoadable loadable) {
        // Weak, so a view that goes away while the task runs can be collected.
        this.viewReference = new WeakReference<View>(view);
        this.loadable = loadable;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    /**
     * @return the view, or null once it has been collected
     */
    public View getView() {
        return viewReference.get();
    }

    @Override
    protected void onPostExecute(Drawable result) {
        // A cancelled task ends in onFinished(null) whichever AsyncTask callback runs, so
        // subclasses get one end signal with no drawable.
        if (isCancelled()) {
            onFinished(null);
            return;
        }

        final View view = getView();
        // Only a view that still shows this task's placeholder gets the result; a recycled view
        // may show another image by now.
        if (view != null && result != null && getWorkerTask(view) == this) {
            ThemeableHelper.setPendingDrawable(view, result);
        }
        onFinished(result);
    }

    @Override
    protected void onCancelled(Drawable result) {
        onFinished(null);
    }

    /**
     * Called on the UI thread when the task is over, with its result (null when cancelled or
     * failed). Does nothing by default.
     */
    protected void onFinished(Drawable result) {
    }

    /**
     * @return the task bound to the placeholder the view shows, or null
     */
    public static WorkerTask<?> getWorkerTask(final View view) {
        WorkerTask<?> task = null;
        if (view != null) {
            final Drawable drawable = ThemeableHelper.getPendingDrawable(view);
            // Only placeholders that implement IAsyncDrawable carry a task. A real image, or a
            // download placeholder without a task, gives null.
            if (drawable instanceof IAsyncDrawable) {
                task = ((IAsyncDrawable) drawable).getWorkerTask();
            }
        }
        return task;
    }

    /**
     * Cancels the task loading into the view if it loads another loadable.
     *
     * @return false when a task is already loading this loadable into the view (no new task is
     * needed), true otherwise
     */
    public static boolean cancelPotentialWork(final ILoadable loadable, final View view) {
        final WorkerTask<?> task = getWorkerTask(view);
        // With no task on the view, a new load is always needed.
        boolean startNew = true;

        if (task != null) {
            final ILoadable loading = task.getLoadable();
            // Example: the view's task loads a loadable with id 7 and path "/a.png", and the new
            // request is another object of the same class with the same id, path, url and tint.
            // startNew becomes false and that task keeps running.
            if (isSameImage(loading, loadable)) {
                startNew = false;
            } else {
                // Passing true lets a running decode be interrupted. The task then ends through
                // onCancelled and onFinished(null), so its result never reaches the view.
                task.cancel(true);
            }
        }
        return startNew;
    }

    /**
     * Compares what is loaded rather than calling equals, which throws in some loadables when a
     * path or url is null.
     */
    private static boolean isSameImage(final ILoadable a, final ILoadable b) {
        if (a == b) {
            return true;
        }
        // Arrays have no path of their own, so only the same instance counts.
        if (a == null || b == null || a.getClass() != b.getClass() || a instanceof ArrayLoadable) {
            // Two distinct array loadables never match, even when their members are equal, so the
            // older task is cancelled.
            return false;
        }
        // Tint is part of the identity because the same file with another tint color yields a
        // different drawable.
        return a.getId() == b.getId()
                && TextUtils.equals(a.getAssetPath(), b.getAssetPath())
                && TextUtils.equals(a.getAssetUrl(), b.getAssetUrl())
                && a.isTintable() == b.isTintable()
                && a.getThemedTintColor() == b.getThemedTintColor();
    }
}
