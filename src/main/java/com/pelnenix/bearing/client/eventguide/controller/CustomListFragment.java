package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

/**
 * Fragment for custom lists based off of JSON model
 * 
 * Model: CustomListModel
 * Adapters: JSONListWithPendingViewAdapter
 * Binder: RemoteImageBinder
 */
public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>>{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before the view and loader callbacks, which read it through
        // getListAdapter.
        setupDataSource(getParameters());
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        
        final int LOADER_ID = R.id.cc_custom_list_loader;
        Loader<?> loader = this.getLoaderManager().getLoader(LOADER_ID);

        // An ongoing loader for the same list URI is reused; otherwise a restart discards results
        // left over from a different list.
        if(matches(loader)) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    /**
     * Check if current loader matches the arguments
     * 
     * @return true if loader is loading data for the current object, false otherwise
     */
    private boolean matches(Loader<?> loader) {
        
        if (loader instanceof ModelLoader) {
            Model model = ((ModelLoader)loader).getOngoingModel();
            
            if (model instanceof CustomListModel) {
                Uri contentUri = ((CustomListModel)model).getContentUri();
                
                Uri.Builder builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "custom-lists");
                // This assumes a listName argument; the built URI must equal the one the
                // CustomListModel uses for the check to match.
                builder.appendPath(this.getArguments().getString("listName"));
            
                return builder.build().equals(contentUri);
            }
        }
        
        return false;
    }
    
    /**
     * Build the title saved to metrics data for this page, which will include:
     * 1) If we have an activity with a title, that title
     * 2) If we don't have an activity or don't have a title for that activity, the
     *    value of the listName argument
     * 3) "{ listName: ___ }"
     * <p/>
     * Postcondition: Title is not null
     */
    private String getMetricsTitle() {
    
        StringBuilder builder = new StringBuilder();
    
        String title = null;
        if (this.getActivity() != null && this.getActivity().getTitle() != null) {
            title = this.getActivity().getTitle().toString();
        }
        if (title == null) {
            // The activity title is preferred; listName is used only when there is no activity or
            // title, so the result may read "null" when both are missing.
            title = this.getParameters().getString("listName");
        }
        builder.append(title);
        builder.append(" { ");
        builder.append("listName: ");
        builder.append(this.getParameters().getString("listName"));
        builder.append(" }");
        
        return builder.toString();
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Set the title from the arguments when starting this fragment
        String title = getArguments().getString("title");

        // Check for the title given as an array of strings
        if (title == null) {
            // Some callers pass the title as a string array, so it is joined with commas, for
            // example {"A","B"} becomes "A,B".
            String[] extendedTitle = this.getArguments().getStringArray("title");
            if (extendedTitle != null) {
                title = TextUtils.join(",", extendedTitle);
            }
        }

        // Used as a fallback title.
        if (TextUtils.isEmpty(title)) {
            // An empty string is the last fallback, so setTitle never gets null here.
            title = getArguments().getString("listName", "");
        }

        this.setTitle(title);
        
        TrackedParameterMap dataObject = getMetricsStringValues();
        dataObject.put(TrackedParameterType.VIEW_TITLE, getMetricsTitle());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_CUSTOM_LIST, null, getArguments(), dataObject);
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        ListAdapter adapter = this.getListAdapter();

        // Only data-source adapters accept a model; any other adapter ignores the loaded data.
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter)adapter).setModel(data);
        }
    }

    @Override
    public ModelLoader onCreateLoader(int id, Bundle args) {
        // A new model is built from the current parameters, so a restarted loader always reflects
        // this fragment's list.
        return new ModelLoader(getActivity(), new CustomListModel(getParameters()));
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        ListAdapter adapter = this.getListAdapter();

        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter)adapter).setModel(null);
        }
    }

    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // With no parameters no adapter is set, and the loader callbacks then do nothing.
        if (parameters != null) {
            ImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc");

            JSONListWithPendingViewAdapter listAdapter = new JSONListWithPendingViewAdapter(getActivity(), null, 
                    R.layout.list_item_guide_no_image, new String[] { "list_item_name" }, new int[] { R.id.list_item_title }, imageBinder);
            setListAdapter(listAdapter);
        }
    }

    /**
     * Handles clicking on an item from the list.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        if (listView != null) {
            // Get data object
            JSONObject dataObject = (JSONObject)listView.getItemAtPosition(position);
            if (dataObject != null) {
                // Extract nx and app url
                String appUrl = dataObject.optString("app_url"); 
                String nxUrl = ListUrlBuilder.customListNextUrl(dataObject);
                // Fire metric for the item clicked on
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, appUrl, nxUrl);
                // Build intent from app url
                IntentBuilder intentBuilder = new IntentBuilder();
                // The app_url is tried first; when no intent can be built from it, the item's nx
                // URL is used instead.
                try {
                    this.getActivity().startActivity(intentBuilder.buildIntentFromUrl(this.getActivity(), appUrl));
                } catch (NullIntentException e) {
                    this.navigateToUrl(nxUrl, this.getActivity());
                }
            }
        }
    }

    @Override
    protected void navigateToUrl(String message, Activity context) {
        // Forward the load to our IntentBuilder if possible
        IntentBuilder intentBuilder = new IntentBuilder();
        // Only http and https links go through buildIntentFromUrl; everything else is treated as
        // an nx URL.
        if (URLUtil.isHttpUrl(message) || URLUtil.isHttpsUrl(message)) {
            try {
                startActivity(intentBuilder.buildIntentFromUrl(context, message));
            } catch (NullIntentException e) {
                // No Activity handles this link, so it is ignored.
            }
        } else {
            // Since it's not http(s), it should be nx://
            startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, message));
        }
    }
}
