package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.tracing.Trace;

import java.util.concurrent.Executor;

/**
 * A callback that moves result handling off the caller's thread. Each result runs onBackground* on
 * the thread pool, and after that onPostExecute* runs on the main thread.
 */
public abstract class AsyncDispatchCallback extends HttpDispatch.Callback {

    @Override
    public final void onComplete(HttpRequestDetails request, JsonHttpResult result) {
        // The task runs on THREAD_POOL_EXECUTOR, so completions can be processed in parallel.
        // Subclasses must not assume that results arrive in request order.
        AsyncTaskInstrumentation.executeOnExecutor(new BackgroundCompletionTask(this, request, result), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called in the background to process the response for a successful request.
     * @param request details about the request that generated this response
     * @param result result of this request
     */
    abstract public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result);

    /**
     * Called in the main thread after the callback has been successful. This method exists to perform work
     * that may need to be performed in the main thread, such as provide progress meters. This method is
     * called after onBackgroundComplete so if you need the data processed there, do it there.
     *
     * @param request request details
     * @param response result from the AsyncCallback
     */
    public void onPostExecuteComplete(HttpRequestDetails request, JsonHttpResult response) {}

    @Override
    public final void onError(HttpRequestDetails request, ErrorHttpResult result) {
        AsyncTaskInstrumentation.executeOnExecutor(new BackgroundErrorTask(this, request, result), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called in the background to process the response for a non successful response.
     * @param request details about the request that generated this response
     * @param result result of this request
     */
    abstract public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result);

    /**
     * Called in the main thread after the error callback has been successful. This method exists to perform work
     * that may need to be performed in the main thread, such as provide progress meters.
     *
     * If you need to access the UI thread to remove elements or do some other cleanup, you'll want to also
     * implement this method.
     *
     * This method is called after onBackgroundError so if you need the data processed there, do it there.
     *
     * @param request request details
     * @param response result from the AsyncCallback
     */
    public void onPostExecuteError(HttpRequestDetails request, ErrorHttpResult response) {}


    /**
     * Holds the callback, the request and the result for one dispatch. The result is stored as the
     * base HttpResult type, and each subclass casts it back to its own type.
     */
    private static abstract class BackgroundBaseTask extends AsyncTask<Void, Void, Void> implements TraceFieldInterface {
        final protected AsyncDispatchCallback callback;
        final protected HttpRequestDetails request;
        final protected HttpResult result;

        private BackgroundBaseTask(AsyncDispatchCallback callback, HttpRequestDetails request, HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        /**
         * This is the trace hook that the instrumentation library sets on instrumented tasks.
         */
        public Trace _nr_trace;
        @Override
        public void _nr_setTrace(Trace trace) {
            try {
                _nr_trace = trace;
            } catch (Exception e) {
            }
        }
    }

    private static class BackgroundCompletionTask extends BackgroundBaseTask {

        private BackgroundCompletionTask(AsyncDispatchCallback callback, HttpRequestDetails request, JsonHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This cast always succeeds, because only the constructor that takes a JsonHttpResult
            // stores the result.
            callback.onBackgroundComplete(request, (JsonHttpResult)this.result);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs after doInBackground returns, so the background work has finished
            // by the time this is called.
            callback.onPostExecuteComplete(request, (JsonHttpResult)this.result);
        }
    }


    private static class BackgroundErrorTask extends BackgroundBaseTask {

        private BackgroundErrorTask(AsyncDispatchCallback callback, HttpRequestDetails request, ErrorHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            callback.onBackgroundError(request, (ErrorHttpResult) this.result);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            callback.onPostExecuteError(request, (ErrorHttpResult)this.result);
        }
    }

}
