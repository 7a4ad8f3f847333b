package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Class used to load a {@link CursorModel}
 * This loader registers content observers for changes in the database
 * <p/>
 * When the model changes, the previous model is stored in ongoingModel
 * that way, we can close the old model once the new one has been successfully loaded
 * and delivered to the callback
 */
public class BaseModelLoader extends AsyncTaskLoader<CursorModel<?>> {

    private static final String TAG = BaseModelLoader.class.getSimpleName();
    /**
     * Tracks the load lifecycle; PagedListLoader relies on LOAD_REQUESTED and LOADING to avoid
     * closing or cancelling a model mid-page.
     */
    private LoaderState state = LoaderState.NOT_STARTED;
    private CursorModel<?> newModelRef;
    private CursorModel<?> ongoingModel;
    final ForceLoadContentObserver observer;
    private boolean observerFired;

    public BaseModelLoader(Context context, CursorModel<?> newModelRef) {
        super(context);
        this.newModelRef = newModelRef;
        this.observer = new ForceLoadContentObserver();
    }


    public void setObserverFired(boolean observerFired) {
        this.observerFired = observerFired;
    }

    public LoaderState getState() {
        return state;
    }

    public void setState(LoaderState state) {
        this.state = state;
    }

    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    protected void setOngoingModel(CursorModel<?> ongoingModel) {
        this.ongoingModel = ongoingModel;
    }

    @Override
    public void onContentChanged() {
        newModelRef = getContentChangedModel();
        setObserverFired(true);
        super.onContentChanged();
    }

    /**
     * Method used to get a instance of {@link CursorModel} for the purpose of updating the {@link Loader} that this
     * {@link BaseModelLoader} views.
     *
     * @return {@link CursorModel} for which the {@link Loader} is being updated.
     */
    protected CursorModel<?> getContentChangedModel(){
        CursorModel<?> newModel = null;
        try{
            // Duplicates the delivered model first, so a content change reloads the current query
            // rather than the initial one.
            if(ongoingModel != null){
                newModel = (CursorModel<?>) ongoingModel.cleanDuplicate();
            }else if(newModelRef != null){
                newModel = (CursorModel<?>) newModelRef.cleanDuplicate();
            }
        }catch(CloneNotSupportedException e){
            CCLogger.error(TAG, "getContentChangedModel", "failed to generate duplicate of model object", e);
            newModel = null;
        }

        return newModel;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        setState(LoaderState.LOADING);
        // Redelivers the cached model on restart unless content changed or nothing was loaded yet.
        if ( !takeContentChanged() && ongoingModel != null) {
            deliverResult(ongoingModel);
        } else {
            forceLoad();
        }
    }

    @Override
    public CursorModel<?> loadInBackground() {

        CursorModel<?> newModel = null;

        //check modelRef;
        if (newModelRef == null) {
            CCLogger.warn(TAG, "loadInBackground", "called to load but modelRef does not exist!");
        } else {

            try {
                // Pauses half a second before every load; the interrupt is ignored so the load
                // still proceeds.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }

            //load initial data sets
            newModelRef.loadWithMore(true);
            newModel = newModelRef;

            //Register Observer
            registerContentObserver(newModelRef, observer);
        }

        return newModel;
    }

    @Override
    public void deliverResult(CursorModel<?> newModel) {
        // The superclass delivers to the listener before the reset check, so a reset loader still
        // reaches its listener first.
        super.deliverResult(newModel);

        //make sure the loader wasn't reset
        if (isReset()) {
            CCLogger.warn(TAG, "deliverResult", "cursor was reset! ongoingModel=" + ongoingModel);
            //the cursor was reset! cancel and release the cursor

            if (newModel != null && newModel.hasCursor()) {
                newModel.closeCursor();
                newModel.didCancelLoad();
            }
            setState(LoaderState.CANCELED);
        } else {

            // Swap before closing: the old model is closed only after the new one is delivered and
            // stored.
            CursorModel<?> oldModel = ongoingModel;
            ongoingModel = newModel;
            // Clearing the pending model means a reload with no content change finds nothing to
            // load and returns null.
            newModelRef = null;
            // didFinishLoad runs only for a model not equal to the previous one, so redelivering
            // the cached model does not repeat it.
            if(ongoingModel != null && !ongoingModel.equals(oldModel)){
                ongoingModel.didFinishLoad();
            }

            if (shouldCloseOldModel(newModel, oldModel)) {
                oldModel.closeCursor();
            }

            setObserverFired(false);
            setState(LoaderState.LOADED);
        }

    }

    protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel){
        // An equal old model is still closed when the observer fired, since its cursor holds stale
        // data even though the model compares equal.
        return oldModel != null && (!oldModel.equals(newModel) || observerFired) && !oldModel.isClosed();
    }

    /**
     * Stops loading.
     */
    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    /**
     * Called when the loader is abandoned
     * This will unregister the observer from the model's cursor
     */
    @Override
    protected void onAbandon() {
        super.onAbandon();
        // Only the ongoing model's cursor is unregistered; a model still being loaded keeps its
        // observer.
        CursorModel<?> model = getOngoingModel();
        if (model != null && model.hasCursor()) {
            try {
                Cursor cursor = model.getMergeCursor();
                cursor.unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is null.");
            }
        }
    }

    /**
     * Method called when the {@link Loader} is canceled.
     * <p/>
     * Method will be called with the {@link CursorModel} that this {@link Loader} views.
     */
    @Override
    public void onCanceled(CursorModel<?> data) {
        super.onCanceled(data);
        if(data != null){
            // Closes the cancelled result's cursor unless already closed, then notifies the model
            // either way.
            if (data.hasCursor() && !data.isClosed()) {
                data.closeCursor();
            }
            data.didCancelLoad();
        }
    }


    /**
     * Checks if the loader is actively loading or paging
     *
     * @return true if the loader is actively in the process of loading or paging
     */
    protected boolean isLoadingOrPaging() {
        return getState() == LoaderState.LOAD_REQUESTED || getState() == LoaderState.LOADING;
    }


    /**
     * Method used to register {@link ContentObserver} for a particular {@link Uri}.
     * The {@link ContentObserver} will be registered with the {@link Cursor} returned by the {@link CursorModel}.
     * <p/>
     * This method can be override to disable {@link ContentObserver} for a particular {@link Loader}.
     */
    void registerContentObserver(CursorModel<?> model, ContentObserver observer) {
        if (model == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - model is null.");
        } else if (observer == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - observer is null.");
        } else {
            //get the uri to listen for updates or changes to this model
            Uri uri = model.getContentUri();
            if (uri == null) {
                CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri is null.");
            } else {

                //get and register the observer with the cursor
                Cursor cursor = model.getMergeCursor();
                if (cursor != null) {
                    try {
                        cursor.registerContentObserver(observer);
                        cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), uri);
                    } catch (IllegalStateException e) {
                        CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");
                    } catch (IllegalArgumentException e) {
                        CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer or uri is invalid.");
                    }
                } else {
                    CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - cursor is null.");
                }
            }
        }
    }

    /**
     * Checks if the loader is using the passed in model.
     * The loader doesn't care what this model is
     * we just need to know if another view / loader is attempting to use it also
     *
     * @return true if another view also listens to the model
     */
    public boolean isUsingModel(CursorModel<?> model) {
        // Null on either side never counts as a match.
        return model != null && ongoingModel != null&& model.equals(ongoingModel);
    }

    public enum LoaderState{
        NOT_STARTED,
        LOAD_REQUESTED,
        CANCELED,
        LOADING,
        LOADED
    }


}
