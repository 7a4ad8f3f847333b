package com.pelnenix.bearing.client.util.resource.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A class that extends {@link BitmapDrawable} so that a task can fill it with
 * the necessary {@link Bitmap} once it becomes available.
 */
public class AsyncDrawable extends BitmapDrawable implements IAsyncDrawable {
	/** Holds the weak reference to the {@link WorkerTask} that is filling this */
	private final WeakReference<WorkerTask<?>> bitmapWorkerTaskReference;
	/**
	 * Null when built with a worker task; in that case getPendingLoadableState always returns
	 * null.
	 */
	private final PendingLoadableState _pendingState;

	/**
	 * Payload constructor that sets the {@link WorkerTask}.
	 * @param res the {@link Resources} this {@link Drawable} belongs to.
	 * @param bitmap the {@link Bitmap} this {@link Drawable} holds.
	 * @param bitmapWorkerTask the {@link WorkerTask} that will fill in this
	 *            {@link Drawable} once it's done processing the {@link Bitmap}.
	 */
	public AsyncDrawable(final Resources res, final Bitmap bitmap, final WorkerTask<?> bitmapWorkerTask) {
		super(res, bitmap);
		// Weak, so a drawable attached to a view does not keep a finished or abandoned task
		// reachable; the reference may be cleared at any time.
		this.bitmapWorkerTaskReference = new WeakReference<WorkerTask<?>>(bitmapWorkerTask);
		this._pendingState = null;
	}

	/**
	 Payload constructor that doesn't set the WorkerTask, but does set the PendingLoadableState.
	 @param res the Resources this Drawable belongs to.
	 @param bitmap the Bitmap this Drawable holds.
	 @param pendingState the pending state this Drawable represents.
	 */
	public AsyncDrawable(final Resources res, final Bitmap bitmap, final PendingLoadableState pendingState) {
		super(res, bitmap);
		// An empty reference rather than null, so getWorkerTask never throws and simply returns
		// null for pending drawables.
		this.bitmapWorkerTaskReference = new WeakReference<WorkerTask<?>>(null);
		this._pendingState = pendingState;
	}

	/**
	 * Retrieves the {@link WorkerTask} related to this {@link Drawable}.
	 * @return the {@link WorkerTask} filling in this {@link Drawable}'s
	 *         {@link Bitmap} or {@code null} if there is no {@link WorkerTask}
	 *         set. The {@link WorkerTask} could also be {@code null} if the
	 *         backing {@link WeakReference} has been cleared by the GC.
	 */
	@Override
	public WorkerTask<?> getWorkerTask() {
		return bitmapWorkerTaskReference.get();
	}

	@Override
	public PendingLoadableState getPendingLoadableState() {
		return _pendingState;
	}
}
