// Stand-in for Google Play services tasks: factory for already finished tasks.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new CompletedTask<TResult>(null, e);
    }

    /** A task that finished when it was made. Listeners are posted to the main looper, like the real executor. */
    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
            if (listener == null) {
                throw new NullPointerException("Listener must not be null");
            }
            if (exception != null) {
                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(exception);
                    }
                };
                // With no main looper, this stub calls the listener at once on the calling thread,
                // whereas the real task always hands it to its main-thread executor.
                Looper main = Looper.getMainLooper();
                if (main != null) {
                    new Handler(main).post(call);
                } else {
                    call.run();
                }
            }
            return this;
        }

        @Override
        public String toString() {
            return "Task{" + (exception == null ? "success " + result : "failure " + exception) + "}";
        }
    }
}
