// Stand-in for Google Play services tasks: the result of an asynchronous operation.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The exception the task failed with, or null while it runs or when it succeeded. */
    public abstract Exception getException();

    /** The listener runs on the main thread once the task has failed; never when it succeeds. */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
