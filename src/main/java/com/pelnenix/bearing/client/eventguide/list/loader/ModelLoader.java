package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

/**
 * Loads a CursorModel without pagination
 */
public class ModelLoader extends BaseModelLoader {

    private static final String TAG = ModelLoader.class.getSimpleName();

    public ModelLoader(Context context, CursorModel<?> newModelRef) {
        super(context, newModelRef);
    }

    /**
     * Resets the loader, stops loading and closes model.
     */
    @Override
    protected void onReset() {
        // Closes the ongoing model's cursor and drops the reference, so the next start reloads
        // from newModelRef.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if ( getOngoingModel() != null && getOngoingModel().hasCursor()) {
            getOngoingModel().closeCursor();
        }

        setOngoingModel(null);
    }
}
