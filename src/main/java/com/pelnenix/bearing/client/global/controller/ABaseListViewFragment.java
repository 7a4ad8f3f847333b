/*
 * Base ListFragment that inflates the subclass's layout, enables fast scroll once the view exists,
 * and keeps the list's scroll position in a ListPosition. The position is written at every pause
 * and state save. It is restored on resume only after one has been captured, and carried across
 * recreation in the saved state under list_position. Besides that it offers helpers the subclass
 * calls: no-data text, title, scroll to bottom, analytics values and opening a row's url.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the ListView screens. The subclass names its layout in {@link #specifyContentViewId()}
 * (it holds the list as {@code @android:id/list} and may hold a no-data text as
 * {@code @android:id/empty}), and fills the list in {@link #setupDataSource(Bundle)}, which
 * {@link #setupDataSourceWithParameters()} calls with the fragment's parameters. The scroll
 * position is kept while the user visits another screen and across recreation.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    private static final String TAG = ABaseListViewFragment.class.getSimpleName();
    /**
     * Bundle key of the saved ListPosition in the instance state.
     */
    private static final String KEY_LIST_POSITION = "list_position";

    /**
     * Scroll position saved when the screen pauses, restored when it resumes.
     */
    protected ListPosition listPosition = new ListPosition();

    /**
     * True once listPosition holds a position, so a first resume does not scroll to the top over
     * a selection the subclass made.
     */
    private boolean listPositionSaved;

    /**
     * Made on first request by getMetricsStringValues, so screens that never send analytics values
     * hold no map.
     */
    private TrackedParameterMap metricsStringValues;

    /**
     * Sets up the list's adapter (and model) from the parameters, which may be null.
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    /**
     * @return the layout resource of this screen; a plain list with a no-data text unless
     * overridden
     */
    protected int specifyContentViewId() {
        return R.layout.a_base_list_view_fragment;
    }

    /**
     * @return the parameters of this list: the fragment arguments (query parameters of the nx url
     * and the launching extras), or null
     */
    public Bundle getParameters() {
        return getArguments();
    }

    public void setupDataSourceWithParameters() {
        setupDataSource(getParameters());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a bundle that holds a saved position replaces the default and counts as saved. A
        // null parcel keeps the empty ListPosition.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LIST_POSITION)) {
            ListPosition saved = savedInstanceState.getParcelable(KEY_LIST_POSITION);
            if (saved != null) {
                listPosition = saved;
                listPositionSaved = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is looked up by ListFragment here, so getListView() works from now on.
        super.onViewCreated(view, savedInstanceState);
        setupFastScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation, onCreate has already marked the position as saved, so the first resume
        // restores it.
        if (listPositionSaved) {
            restoreListPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved at every pause, so coming back from another screen returns to the same row.
        saveListPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current position is taken first so the bundle holds the latest one. Nothing is
        // written while no position was ever captured.
        saveListPosition();
        if (listPositionSaved) {
            outState.putParcelable(KEY_LIST_POSITION, listPosition);
        }
    }

    private void saveListPosition() {
        // A false result leaves the flag as it was, so an earlier saved position is still
        // restored.
        if (listPosition.saveListPosition(this)) {
            listPositionSaved = true;
        }
    }

    /**
     * Scrolls the list back to the saved position once it has laid out its rows.
     */
    protected void restoreListPosition() {
        // Without a view there is no list to scroll, and the position stays saved for a later
        // resume.
        if (getView() != null) {
            listPosition.restoreListPosition(this);
        }
    }

    /**
     * Scrolls the list to its last row (e.g. the newest message), once the list has laid out.
     */
    protected void scrollToBottom() {
        if (getView() == null) {
            return;
        }
        final ListView listView = getListView();
        if (listView != null) {
            // Posted so it runs after the list handles the work already queued, such as laying out
            // new rows.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    int count = listView.getCount();
                    // An empty list has no last row. With 10 rows, row 9 is selected.
                    if (count > 0) {
                        listView.setSelection(count - 1);
                    }
                }
            });
        }
    }

    /**
     * Turns on the fast scroll thumb; lists that do not want it override this.
     */
    public void setupFastScroll() {
        ListView listView = getListView();
        if (listView != null) {
            listView.setFastScrollEnabled(true);
        }
    }

    /**
     * Called by the list's data source adapter when its model finished loading without rows.
     */
    public void setNoDataResourceForModel() {
        // isAdded guards getString, which needs an attached activity, since the model can finish
        // loading after the fragment was removed.
        if (isAdded()) {
            setNoDataMessage(android.R.id.empty, getString(R.string.list_no_data_message));
        }
    }

    /**
     * Shows the message in the text view with the id (normally {@code android.R.id.empty}, which
     * the list shows while it has no rows). A null message clears the text.
     */
    public void setNoDataMessage(int viewId, String message) {
        View view = getView();
        if (view != null) {
            View messageView = view.findViewById(viewId);
            // Views that are not TextViews, and missing ids, are ignored.
            if (messageView instanceof TextView) {
                ((TextView) messageView).setText(message);
            }
        }
    }

    /**
     * Sets the title of the hosting screen.
     */
    public void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /**
     * @return the analytics values of this screen, sent with its page view
     */
    public TrackedParameterMap getMetricsStringValues() {
        // Created lazily and then reused, so values added by the subclass stay until the page view
        // is sent.
        if (metricsStringValues == null) {
            metricsStringValues = new TrackedParameterMap();
        }
        return metricsStringValues;
    }

    /**
     * Opens the url of a tapped row: http(s) links in the app that handles them, nx urls in the
     * screen they name.
     */
    protected void navigateToUrl(String url, Activity context) {
        // An empty url or a null activity starts nothing and is only logged.
        if (TextUtils.isEmpty(url) || context == null) {
            CCLogger.warn(TAG, "navigateToUrl", "nothing to open: url = " + url);
            return;
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        // Only http and https go to IntentBuilder's url handling. Every other url, whatever its
        // scheme, is built as an nx url.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            try {
                context.startActivity(intentBuilder.buildIntentFromUrl(context, url));
            } catch (NullIntentException e) {
                // A pdf is opened by the builder itself; anything else has no app to show it.
                CCLogger.warn(TAG, "navigateToUrl", "no activity started for " + url);
            }
        } else {
            context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, url));
        }
    }
}
