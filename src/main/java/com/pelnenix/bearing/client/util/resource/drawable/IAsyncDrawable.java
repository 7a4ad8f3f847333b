package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * A placeholder drawable that stands in a view while the real image is loading, either by a
 * {@link WorkerTask} or by a pending download ({@link PendingLoadableState}).
 */
public interface IAsyncDrawable {

    /**
     * @return the task filling this drawable's view, or null
     */
    WorkerTask<?> getWorkerTask();

    /**
     * @return the pending download this drawable stands for, or null
     */
    PendingLoadableState getPendingLoadableState();
}
