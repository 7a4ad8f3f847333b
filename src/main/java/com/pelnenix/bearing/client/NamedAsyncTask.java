/*
 * Renames the pool thread to the task's class name for the span of doNamedInBackground and
 * restores it afterwards; the params passed to execute are dropped.
 */
package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while it runs, so thread dumps,
 * profilers and crash reports show which task is busy. Subclasses put their work in
 * doNamedInBackground; the execute parameters are not passed on.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground();

    @Override
    protected Result doInBackground(Params... params) {
        final Thread thread = Thread.currentThread();
        // Read first, so the finally block can give the thread back its pool name even when
        // doNamedInBackground throws.
        final String oldName = thread.getName();
        thread.setName(getTaskName());
        try {
            return doNamedInBackground();
        } finally {
            // The pool thread goes on to run other tasks under its own name.
            thread.setName(oldName);
        }
    }

    /**
     * The class name; anonymous tasks show as their enclosing class with a number, e.g.
     * "...EventDirectoryController$3".
     */
    protected String getTaskName() {
        // getName gives the binary name, so a nested task shows as Outer$Inner.
        return getClass().getName();
    }
}
