package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Activity to display the Live Q&A Moderator interface in response eligible sessions.
 * <p/>
 * The WebView is software-rendered.
 */
public class SessionLiveQAModeratorAccessActivity extends BaseToolbarActivity {

    /**
     * Stays null when the intent carries no "session_oid" extra, and onCreate then stops before
     * any view setup.
     */
    String sessionOid;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    Menu optionsMenu;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_live_qa_moderator_access;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras or a session oid, onCreate returns early; the swipe layout, progress bar
        // and WebView client are never set up.
        if(extras != null) {
            sessionOid = extras.getString("session_oid");
            if(sessionOid == null) {
                //No session oid, nothing to show
                return;
            }
        } else {
            return;
        }
        setTitle(com.pelnenix.bearing.R.string.live_q_a_moderator_view_title);
        showUpButton();

        // When offline, only the connectivity dialog is shown and the page is never loaded, so the
        // later setup steps are skipped too.
        if(!NetworkAvailabilityCheck.isOnline()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            return;
        }

        // Must run before the page loads, because the WebView client reads swipeRefreshLayout as
        // soon as a page starts.
        initSwipeRefresh();

        WebView webData = (WebView) findViewById(R.id.moderator_external_web_page);
        WebSettings webSettings = webData.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // No cache is used, so every load and reload fetches the moderator page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webData.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ModeratorWebViewClient moderatorWebViewClient = new ModeratorWebViewClient();
        webData.setWebViewClient(moderatorWebViewClient);

        // Null when the user is not authenticated, and then nothing is loaded into the WebView.
        String completeUrl = getModeratorWebViewUrl(sessionOid);

        if(!TextUtils.isEmpty(completeUrl)) {
            webData.loadUrl(completeUrl);
        }

        // The progress bar is looked up after loadUrl is called; the client's page callbacks
        // dereference it.
        progressBar = (ProgressBar)findViewById(com.zenlavo.pollingsdk.R.id.progress_bar);
    }

    /**
     * inflates and fills the menu
     * @param menu the menu to be filled
     * @return the result of the superclass's method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the WebView client can turn the refresh item off and on while a page loads.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.live_qa_moderator_view, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onStart() {
        super.onStart();

        TrackedParameterMap tracking = new TrackedParameterMap();
        tracking.put(TrackedParameterType.VIEW_TITLE, this.getTitle());
        tracking.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
        // sessionOid may be null here if onCreate returned early.
        tracking.put(TrackedParameterType.ENTITY_RECORD_OID, this.sessionOid);
        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIVE_QA,
                null,
                null,
                tracking);
    }

    /**
     * Responds to option menu item selection
     * @param item MenuItem selected in the options menu
     * @return true if item is handled; otherwise, call the superclass's method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch(item.getItemId()) {
            case R.id.action_refresh_moderator_view:
                logLiveQARefreshAction(TrackedParameterValue.LIVE_QA_ACTION_TAP_TO_REFRESH);
                reloadPage();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * <p>
     * This is to make sure that the {@link WebView}'s memory
     * is cleaned up       </p>
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = (WebView) findViewById(R.id.moderator_external_web_page);
        // The WebView is freed only after super.onDestroy has run.
        if(webView != null){
            webView.removeAllViews();
            webView.destroy();
        }
    }
    /**
     * builds the url with moderator token for the WebView
     * @param sessionOid the oid of the session to moderate
     * @return url for live Q&A moderator panel including moderator token
     */
    String getModeratorWebViewUrl(String sessionOid) {
        // Stays null unless the user is authenticated.
        String url = null;
        if(AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW);
            uriBuilder.appendPath(sessionOid);
            // The local access token goes into the query string as the moderator token, so the
            // full URL carries a credential.
            uriBuilder.appendQueryParameter("moderator_token",AuthenticationHelper.getLocalAccessToken());
            url = uriBuilder.toString();
        }
        return url;
    }

    /**
     * Initializes the listeners needed to sync
     * webview refresh with swipe refresh layout
     */
    private void initSwipeRefresh(){
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.webview_swipe_refresh);

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logLiveQARefreshAction(TrackedParameterValue.LIVE_QA_ACTION_PULL_TO_REFRESH);
                // Keeps the spinner showing; onPageFinished or the offline branch of reloadPage
                // clears it.
                swipeRefreshLayout.setRefreshing(true);
                reloadPage();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    //Convenience methods
    //-----------------------------------------------------------------------------
    /**
     * Attempts to reload the current page in the WebView
     */
    private void reloadPage() {
        // When offline, the refresh spinner is stopped here because no page load will follow to
        // stop it.
        if (!NetworkAvailabilityCheck.isOnline()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        WebView webData = (WebView) findViewById(R.id.moderator_external_web_page);
        webData.reload();
    }
    /**
     * Encapsulates the event tracking info used when user initiates certain refresh actions
     * @param actionValue One of {@link TrackedParameterValue#LIVE_QA_ACTION_TAP_TO_REFRESH} or {@link TrackedParameterValue#LIVE_QA_ACTION_PULL_TO_REFRESH}
     */
    private void logLiveQARefreshAction(TrackedParameterValue actionValue) {
        // Each log entry tags the user as moderator and the session by its oid in the "activities"
        // table.
        TrackedParameterMap dimensions = new TrackedParameterMap();
        dimensions.put(TrackedParameterType.LIVE_QA_USER_TYPE, TrackedParameterValue.LIVE_QA_USER_TYPE_MODERATOR);
        dimensions.put(TrackedParameterType.ACTION, actionValue);
        dimensions.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
        dimensions.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
        AnalyticsEngine.logAction(TrackedActionType.LIVE_QA_ACTION, dimensions);
    }

    //WebView Client
    //-----------------------------------------------------------------------------
    private final class ModeratorWebViewClient extends WebViewClient {

        public ModeratorWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page is hidden until it finishes loading, then shown again in onPageFinished.
            view.setVisibility(View.INVISIBLE);
            //If this is an initial load, show the progress bar.
            //If it's a swipe refresh, we can rely on the swipe refresh to show
            //that the user is waiting
            if (!swipeRefreshLayout.isRefreshing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (optionsMenu != null) {
                MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh_moderator_view);
                if (refreshItem != null) {
                    // Turning the refresh item off while a load runs keeps taps from stacking
                    // reloads.
                    refreshItem.setEnabled(false);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also runs for failed loads, so the view, spinner and refresh item are always
            // restored.
            view.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (optionsMenu != null) {
                MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh_moderator_view);
                if (refreshItem != null) {
                    refreshItem.setEnabled(true);
                }
            }
        }
    }
}
