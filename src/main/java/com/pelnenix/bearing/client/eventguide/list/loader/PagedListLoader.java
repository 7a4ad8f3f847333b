package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Loads a CursorModel with pagination.
 * <p/>
 * This class registers a Broadcast Receiver that listens for local broadcasts. When a broadcast
 * matching the paging model's detail list Uri is received, the nextPage method requests the
 * next page to be loaded.
 */
public class PagedListLoader extends BaseModelLoader {

    private static final String TAG = PagedListLoader.class.getSimpleName();
    private BroadcastReceiver receiver;
    private PagedModel pagingModel;

    public PagedListLoader(Context context, CursorModel<?> newModelRef) {
        super(context, newModelRef);
        // Paging is enabled only when the initial model implements PagedModel; otherwise
        // enqueueNext always returns null.
        if (newModelRef instanceof PagedModel) {
            setPagingModel ((PagedModel) newModelRef);
        }
    }

    public interface PagedModel {
        public PagedModel getNextPage();

        /**
         * When a model is filtered or searched we fire off a broadcast receiver
         * to let any views know the data has been changed and should update.
         * This method is called when the page load has finished.
         */
        void broadcastPageLoad();

        /**
         * When a model is filtered or searched we fire off a broadcast receiver
         * to let any views know the data has been changed and should update.
         * This method is called when the page load has ended.
         */
        void broadcastPageEnd();

        /**
         * Get the Uri for which the broadcast for this model is fired off of.
         */
        Uri getDetailListUri();
    }

    public PagedModel getPagingModel() {
        return pagingModel;
    }

    public void setPagingModel(PagedModel pagingModel) {
        this.pagingModel = pagingModel;
    }

    @Override
    /**
     * Check to see if the loader is using the passed in model
     */
    public boolean isUsingModel(CursorModel<?> model) {
        // Matches by equality or identity against the paging model, not the ongoing model as in
        // the base class.
        return model != null && pagingModel != null && (model.equals(pagingModel) || model == pagingModel);
    }

    @Override
    protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel){
        // While a page is requested, the previous model is kept open, since the next page comes
        // from it.
        return getState() != LoaderState.LOAD_REQUESTED && super.shouldCloseOldModel(newModel, oldModel);
    }

    /**
     * Starts receiver and loads initial data
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The receiver is registered on every start; LocalBroadcastManager adds another filter
        // entry each time.
        registerBroadcastActions();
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
     * Resets the loader, stops loading, unregisters receiver and closes model.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        unregisterBroadcastReceiver();

        // Skips closing the model while loading or paging, so a reset during a page load leaves
        // the model in place.
        if (!isLoadingOrPaging() && getOngoingModel() != null && getOngoingModel().hasCursor()) {
            CursorModel<?> model = getOngoingModel();
            model.closeCursor();
            setOngoingModel(null);
            this.setState(BaseModelLoader.LoaderState.NOT_STARTED);
        }
    }

    /**
     * Called when this loader is abandoned
     * Unregisters the receiver so it is not left orphaned
     */
    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterBroadcastReceiver();
    }

    /**
     * Method called when the {@link Loader} is canceled.
     */
    @Override
    public void onCanceled(CursorModel<?> data) {

        // Only cancel when the loader is not loading or paging
        if (!isLoadingOrPaging()) {
            super.onCanceled(data);
        }
    }

    /**
     * Handles the merge strategy for paged models. If a page load was requested, the next page
     * is returned. Otherwise, a clean duplicate of the current model is returned.
     */
    @Override
    protected CursorModel<?> getContentChangedModel() {

        CursorModel<?> newModel;
        // A page request loads the next page instead of a clean duplicate of the current model.
        if (getState() == BaseModelLoader.LoaderState.LOAD_REQUESTED) {
            newModel = (CursorModel<?>) enqueueNext();
        } else {
            newModel = super.getContentChangedModel();
            // After a refresh, the duplicate becomes the paging model so later broadcasts match
            // its URI.
            if (newModel instanceof PagedModel) {
                setPagingModel ((PagedModel) newModel);
            }
        }
        return newModel;
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        mgr.unregisterReceiver(receiver);
    }

    /**
     * When a model is filtered or searched we fire off a broadcast receiver
     * to let any views know the data has been changed and/or needs to be refreshed.
     * <p/>
     * We register for these local broadcasts
     */
    public void registerBroadcastActions() {

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (matchesIntent(intent)) {
                        nextPage();
                    }
                }
            };
        }

        // Without a detail URI, the filter has no data rules and matches only broadcasts with no
        // data; matchesIntent then rejects them all.
        IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");
        Uri detailUri = (getPagingModel() != null ? getPagingModel().getDetailListUri() : null);
        if(detailUri != null){
            if(detailUri.getScheme() != null){
                filter.addDataScheme(detailUri.getScheme());
            }
            if(detailUri.getPath() != null){
                filter.addDataPath(detailUri.getPath(), PatternMatcher.PATTERN_LITERAL);
            }
            if(detailUri.getHost() != null){
                // The authority is set from the host only; port is null, so any port matches.
                filter.addDataAuthority(detailUri.getHost(), null);
            }
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Requests another page when the loader is idle and the model has more data
     */
    private void nextPage() {
        // Ignores broadcasts while a load or page is in progress, so one page is requested at a
        // time.
        if (getState() != LoaderState.LOADING && getState() != LoaderState.LOAD_REQUESTED) {
            if (getOngoingModel() == null) {
                CCLogger.warn(TAG, "nextPage: ", "next page was called but ongoing model does not exist. state=" + getState());

            } else if ( getOngoingModel().hasMore() && getOngoingModel() instanceof PagedModel) {
                // The state is set before onContentChanged, because getContentChangedModel checks
                // it to choose the next page.
                setState(LoaderState.LOAD_REQUESTED);
                onContentChanged();
            }
        }
    }

    /**
     * Enqueues the next page from the most recent loaded model
     *
     * @return the next detail list model
     */
    public synchronized PagedModel enqueueNext() {
        // Returns null while LOADING; the caller then passes that null on as the new model.
        if ( getOngoingModel() instanceof PagedModel && getState() != LoaderState.LOADING && getPagingModel() != null) {
            return getPagingModel().getNextPage();
        }
        return null;
    }

    /**
     * Checks whether the intent's data matches the paging model's detail list Uri
     *
     * @param intent the messaged broadcast
     * @return true if the intent should be handled
     */
    public boolean matchesIntent(Intent intent) {

        boolean isValid = false;
        if (getPagingModel() != null) {
            Uri uri = getPagingModel().getDetailListUri();
            // Requires an exact URI match; the filter alone only checks scheme, host and path.
            isValid = intent.getData() != null && intent.getData().equals(uri);
        }
        return isValid;
    }
}
