/*
 * Runs an AsyncTask on the shared thread-pool executor through New Relic's instrumentation
 * wrapper, so tasks can run in parallel.
 */
package com.pelnenix.bearing.client.util;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class TaskExecutionManager<T> {

	public final void execute(final AsyncTask<T, ?, ?> task, final T... params) {

		AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, params);

	}

}
