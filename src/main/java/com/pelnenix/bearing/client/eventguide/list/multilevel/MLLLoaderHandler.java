/*
 * Builds and caches the data model and list adapter for one level of a nested list, and creates
 * the paged loader that fills it. The constructor copies the caller's bundle into bindVariables,
 * and generateModel turns those variables into a key/value map for the model. getAdapter wraps a
 * highlight-capable JSON row adapter, with image loading and optional bookmarks, inside a paged
 * sectioned adapter. getLoaderID derives a loader id from the list level and the selected event,
 * and restoreLoader adopts the model of a surviving loader. Only the bind variables are written to
 * a parcel, so the model and adapter are rebuilt after unparcelling.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.HighlightListAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

/**
 * A utility class to handle the multi-level list loader
 */
public class MLLLoaderHandler extends BaseLoaderHandler {
    private static final String TAG = MLLLoaderHandler.class.getSimpleName();

    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR =
            new Parcelable.Creator<MLLLoaderHandler>() {
                public MLLLoaderHandler createFromParcel(Parcel in) {
                    return new MLLLoaderHandler(in);
                }

                public MLLLoaderHandler[] newArray(int size) {
                    return new MLLLoaderHandler[size];
                }
            };

    private JavaScriptListQueryCursorModel model;
    private ListAdapter adapter;
    private Bundle bindVariables;

    public MLLLoaderHandler(Context context, FTSCallback ftsCallback, Bundle bundle,
                            ListTemplate listTemplate) {
        this(context, ftsCallback, bundle, listTemplate, false);
    }

    /**
     * @param context      The context
     * @param ftsCallback  The callback for the Full Text Search
     * @param bundle       Any extra data that needs to be injected into the list binding.
     * @param listTemplate The root template
     * @param reset        Whether the model should be regenerated even if one already exists
     */
    public MLLLoaderHandler(Context context, FTSCallback ftsCallback, Bundle bundle, ListTemplate listTemplate, boolean reset) {
        super(context, ftsCallback);

        // A new Bundle holding the caller's mappings is used, so later puts on the caller's bundle
        // do not reach this handler. It must be set before generateModel below, because
        // bundleToMap reads it.
        this.bindVariables = bundle != null ? new Bundle(bundle) : new Bundle();

        if (listTemplate != null) {
            generateModel(listTemplate, reset);
        }
    }

    public MLLLoaderHandler(Parcel in) {
        super(in);
        bindVariables = in.readBundle();
    }

    /**
     * Null when no model has been generated yet, for example right after unparcelling.
     */
    public String getTableName() {
        return getModel() != null ? getModel().getTableName() : null;
    }

    public String getListTitle() {
        return getModel() != null ? getModel().getListTitle() : null;
    }

    public JavaScriptListQueryCursorModel getModel() {
        return model;
    }

    public void generateModel(ListTemplate listTemplate, boolean reset) {
        // An existing model is kept unless reset is true, so repeated calls with reset false are
        // cheap.
        if (model == null || reset) {
            model = new JavaScriptListQueryCursorModel(listTemplate, bundleToMap());
        }
    }

    /**
     * Returns the cached adapter unless reset is true, and returns null while there is no model
     * and no adapter. The activity must also be an AViewController, because it is cast to one to
     * reach the shared bitmap cache.
     */
    public ListAdapter getAdapter(FragmentActivity fragmentActivity, boolean reset) {
        if ((adapter == null || reset) && getModel() != null) {
            ImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl");

            // we're creating an adapter for the underlining json list based data.
            int layout = R.layout.list_item_guide_left_image;
            int highlight = R.layout.list_item_guide_left_image_highlight;
            JSONListAdapter jsonLisAdapter = new HighlightListAdapter(
                    fragmentActivity,
                    null,
                    layout,
                    highlight,
                    new String[]{"title", "subtitle"},
                    new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                    imageBinder);

            // Images are looked up through the local provider first and then the remote one, with
            // the default drawable as the fallback resource.
            ListBitmapHandler imageHandler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
            imageHandler.addProvider(new LocalLoadableProvider((AViewController) fragmentActivity, ((AViewController) fragmentActivity).getSharedBitmapsCache()));
            imageHandler.addProvider(new RemoteLoadableProvider(fragmentActivity));
            jsonLisAdapter.setBitmapHandler(imageHandler);

            // enable bookmarks when the list parameters ask for cell favoriting
            if (new OpenedEvent().isMyStuffEnabled() && getModel().getJavaScriptQueryCursor() != null && getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null
                    && (getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1) ||
                    getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1"))) {
                // Bookmarks are keyed by the model's table name. The cellFavoriting parameter
                // counts when it is either the number 1 or the string "1", and the check runs only
                // when the current event enables personal items.
                BookmarkHelper bookmark = new BookmarkHelper(fragmentActivity, getModel().getTableName(), R.id.cc_event_guide_list_bookmark);
                jsonLisAdapter.setBookmarkHelper(bookmark);
            }

            // the underlining json list will be consumed by the paged list data source
            adapter = new PagedListAdapter(
                    fragmentActivity,
                    jsonLisAdapter,
                    null,
                    R.layout.list_event_guide_header,
                    R.id.list_header_title);
            ((SectionedListDataSourceAdapter) adapter).setNotifyDataSetChanged(true);
        }

        return adapter;
    }

    @Override
    public boolean restoreLoader(BaseModelLoader newLoader) {
        // True tells the caller that the loader already serves this handler's current model and
        // can be reused.
        boolean modelLoaderFound = false;

        if (newLoader != null && newLoader.isUsingModel(model)) {
            // Only paged list loaders hand back their model
            if (newLoader instanceof PagedListLoader) {
                model = (JavaScriptListQueryCursorModel) (((PagedListLoader) newLoader).getPagingModel());
            }

            modelLoaderFound = true;
        }

        return modelLoaderFound;
    }

    @Override
    public int getLoaderID() {
        // listLevel may arrive as an Integer or as a numeric String. A String that is not a number
        // makes Integer.valueOf throw NumberFormatException, and any other type leaves the level
        // at 0.
        int nestedLevel = 0;
        Object tempListLevel = bindVariables.get("listLevel");
        if (tempListLevel instanceof Integer) {
            nestedLevel = (Integer) tempListLevel;
        } else if (tempListLevel instanceof String) {
            nestedLevel = Integer.valueOf((String) tempListLevel);
        }

        // Get the current event
        Event event = Event.getSelectedEvent();
        int eventId = 0;
        if (event != null) {
            // The cast applies to getId() before the multiplication. With event id 7 and listLevel
            // "2", the result is 2 + 70 + 2131755053.
            eventId = (int) event.getId() * 10; // padding
        }

        // base id + eventId * 10 + list level
        return nestedLevel + eventId + 2131755053;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the loader pages through whatever model this handler holds
        // at this moment.
        return new PagedListLoader(getContext(), model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the bind variables are parcelled, and the Parcel constructor reads them back with
        // readBundle.
        parcel.writeBundle(bindVariables);
    }

    /**
     * Keeps only String and String[] values. Bundle.getString returns null for a key whose value
     * has another type, and such a key is then tried as a string array. For example, {"listLevel":
     * 2} yields an empty map, while {"listLevel": "2"} yields {"listLevel": "2"}.
     */
    protected HashMap<String, Object> bundleToMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String key : bindVariables.keySet()) {
            String notArray = bindVariables.getString(key);
            if (notArray == null) {
                String[] array = bindVariables.getStringArray(key);
                if (array != null) {
                    map.put(key, array);
                }
            } else {
                map.put(key, bindVariables.getString(key));
            }
        }

        return map;
    }
}
