package com.pelnenix.arch.lifecycle;

/**
 * Model class that can be used basic data holding. The model is platform independent that it
 * does not hold reference to any of the Context.
 */
public class ViewModel<D> {
    protected D data;

    protected ViewModelCallbacks<D> callback;

    /**
     * The callback sees the previous data and the new data together; data is replaced only after
     * the callback returns.
     */
    protected void deliverResult(D newData) {
        if (callback != null)
            callback.onLoadFinished(data, newData);
        data = newData;
    }

    public void setCallback(ViewModelCallbacks<D> callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    public void onCleared() {
        clearCallback();
    }

    public interface ViewModelCallbacks<D> {
        void onLoadFinished(D currentData, D newData);
    }
}
