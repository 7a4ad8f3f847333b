/*
 * Runs the OAuth login inside a WebView and turns its redirect into a logged-in user. The redirect
 * can arrive three ways: as intent data at startup, through onNewIntent, or as a URL the WebView
 * is about to load via shouldInterceptUrl. All three go through isRedirect and authenticate, where
 * the authenticating flag allows one exchange at a time. AuthenticateTask does the token exchange
 * and user fetch on a pool thread and reports to onAuthenticated, which sets the result and
 * finishes the screen; onDestroy cuts the task off from the activity so a late result is dropped.
 */
package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * The OAuth login screen. It shows the accounts server's login (or sign-up) page in the WebView;
 * when the page redirects to the app's authentication callback
 * ({@code <cc_url_scheme>://<cc_intent_filter_authentication_host>?response_type=code&code=..&event=..}),
 * the code is exchanged for an access token and the user is fetched, off the main thread. The
 * screen then finishes with RESULT_OK and opens the "nx_url_to_open_next" page, if one was given.
 * <p/>
 * Extras (see {@link AuthenticationHelper#redirectToLoginPage}): "auth_action" ("login" or
 * "signup"), "inactivityTimeout", "event_oid", "nx_url_to_open_next" and the active event. The
 * callback URL may also reach this activity as its intent data.
 */
public class AuthenticationController extends BaseWebViewActivity {

    private static final String LOG_TAG = AuthenticationController.class.getSimpleName();

    /**
     * The redirect_uri given to the login page; loading it means the login is done.
     */
    private Uri redirectUri;

    /**
     * Chooses the title, the start page and the analytics action logged on success; read only from
     * the intent's auth_action extra.
     */
    private boolean isSignUp;

    /**
     * Set once the callback was caught, so a second redirect is not exchanged again.
     */
    private boolean authenticating;

    /**
     * The running exchange, kept so onDestroy can clear its link back to this screen.
     */
    private AuthenticateTask authenticateTask;

    @Override
    protected void onStartup(Bundle bundle) {
        redirectUri = Uri.parse(AuthenticationHelper.buildRedirectUrl());

        // The saved state only carries "url", so the login parameters are always read from the
        // intent.
        Bundle extras = getIntent().getExtras();
        // Any auth_action other than "signup", or none at all, means login.
        isSignUp = extras != null && "signup".equals(extras.getString("auth_action"));
        setTitle(getString(isSignUp ? R.string.sign_up_title : R.string.login_title));

        // Started by the redirect itself (an outside browser finished the login).
        Uri data = getIntent().getData();
        if (isRedirect(data)) {
            authenticate(data);
            return;
        }

        // Offline: BaseWebViewActivity shows its offline dialog and there is no WebView.
        if (getWebView() == null) {
            return;
        }

        // The event oid and inactivity timeout only shape the login URL; the sign-up URL ignores
        // them.
        String eventOid = (extras != null) ? extras.getString("event_oid") : null;
        boolean isTimeout = extras != null && extras.getBoolean("inactivityTimeout", false);
        String url = isSignUp ? AuthenticationHelper.buildSignUpUrl()
                : AuthenticationHelper.buildAuthorizationUrl(null, eventOid, isTimeout);
        getWebView().loadUrl(url);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a redirect URI starts the exchange; any other new intent is left to the superclass.
        if (isRedirect(intent.getData())) {
            authenticate(intent.getData());
        }
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        Uri uri = Uri.parse(url);
        if (isRedirect(uri)) {
            authenticate(uri);
            // The redirect is consumed here; returning true marks it as handled rather than a page
            // to load.
            return true;
        }
        // Every other page of the login flow stays in the WebView.
        return false;
    }

    @Override
    public void onBackPressed() {
        // During the exchange a back press neither logs the ignore action nor sets
        // RESULT_CANCELED.
        if (!authenticating) {
            AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE);
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The exchange goes on without the screen; only its result is no longer shown.
        if (authenticateTask != null) {
            // Clearing the link lets the activity be collected while the task runs on;
            // onPostExecute then skips onAuthenticated.
            authenticateTask.controller = null;
        }
        super.onDestroy();
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        // The database context follows whether an event is selected at the moment this is asked.
        return Event.getSelectedEvent() != null ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP;
    }

    /**
     * The scheme is compared without case, because intents normalize it to lower case.
     */
    private boolean isRedirect(Uri uri) {
        // Only scheme and authority are compared; path and query are ignored, so the callback
        // matches whatever code and event it carries. False before onStartup has set redirectUri,
        // and when the redirect URI lacks a scheme or authority.
        return uri != null && redirectUri != null
                && redirectUri.getScheme() != null && redirectUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && redirectUri.getAuthority() != null && redirectUri.getAuthority().equalsIgnoreCase(uri.getAuthority());
    }

    private void authenticate(Uri responseUri) {
        // A second redirect while the first exchange runs is dropped; only onAuthenticated clears
        // the flag.
        if (authenticating) {
            return;
        }
        authenticating = true;
        startProgress();
        authenticateTask = new AuthenticateTask(this);
        // The thread pool keeps the exchange from waiting behind tasks queued on AsyncTask's
        // default serial executor.
        authenticateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseUri);
    }

    private void onAuthenticated(boolean success) {
        finishProgress();
        authenticating = false;

        if (!success) {
            CCLogger.warn(LOG_TAG, "onAuthenticated", "Login failed.");
            Toast.makeText(this, R.string.login_failed_message, Toast.LENGTH_LONG).show();
            // A failed exchange closes the screen as canceled instead of letting the user retry in
            // the WebView.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        AnalyticsEngine.logAuthMetrics(Event.getSelectedEvent(),
                isSignUp ? TrackedParameterValue.AUTH_ACTION_SIGN_UP : TrackedParameterValue.AUTH_ACTION_SIGN_IN, null);
        // Set before any next screen starts, so the caller sees success whether or not a next page
        // opens.
        setResult(RESULT_OK);

        Bundle extras = getIntent().getExtras();
        String nextUrl = (extras != null) ? extras.getString("nx_url_to_open_next") : null;
        if (!TextUtils.isEmpty(nextUrl)) {
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent next = intentBuilder.buildBaseActivityIntentFromNxUrl(this, nextUrl);
            // The active event passed in is carried over, so the next screen opens in the same
            // event.
            Event event = (extras != null) ? (Event) extras.getParcelable("com.pelnenix.activeEvent") : null;
            if (event != null) {
                next.putExtra("com.pelnenix.activeEvent", event);
            }
            // resolveActivity guards startActivity, which would throw ActivityNotFoundException
            // when no screen handles the intent.
            if (next.resolveActivity(getPackageManager()) != null) {
                startActivity(next);
            } else {
                CCLogger.warn(LOG_TAG, "onAuthenticated", "No screen for " + nextUrl);
            }
        }
        // Every success ends here, with or without a next screen.
        finish();
    }

    /**
     * Exchanges the code of the callback for an access token, then fetches the user so that the
     * screens shown next know who is logged in.
     */
    private static class AuthenticateTask extends AsyncTask<Uri, Void, Boolean> {

        /**
         * Static class whose only link to the activity is this field, so no hidden outer reference
         * keeps the screen alive; null once the screen is destroyed.
         */
        private AuthenticationController controller;

        AuthenticateTask(AuthenticationController controller) {
            this.controller = controller;
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            boolean success = new AuthenticationHelper().authenticateWithHubResponseUri(params[0]);
            if (success) {
                // The user is fetched on the same worker thread, only after a good exchange; its
                // outcome does not change the returned value.
                User.getInstance().updateSynchronously();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A finishing screen, such as one the user backed out of, gets no result.
            if (controller != null && !controller.isFinishing()) {
                controller.onAuthenticated(success);
            }
        }
    }
}
