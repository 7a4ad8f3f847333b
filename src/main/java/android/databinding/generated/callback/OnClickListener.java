/*
 * Turns a platform click into a call on the binding class's Listener, tagged with the fixed source
 * id given at construction, so one binding can serve all its onClick expressions through a single
 * callback method.
 */
package android.databinding.generated.callback;

/**
 * The click listener the data-binding compiler generates for android:onClick expressions: it
 * passes the click on to the binding class with the id of the expression that was clicked.
 */
public final class OnClickListener implements android.view.View.OnClickListener {

    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        // The clicked view is passed along unchanged with the id.
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }

    /**
     * Implemented by the binding classes; sourceId tells which onClick expression to run.
     */
    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0);
    }
}
