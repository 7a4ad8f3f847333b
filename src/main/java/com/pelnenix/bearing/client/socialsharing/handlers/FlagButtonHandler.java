/*
 * Each row gets one handler, which holds the row's toggle button and a weak reference to its
 * screen. updateFlagButton draws the stored flag state, and bindFlagButton puts taps behind the
 * access checks before it runs the caller's request. The static result callback writes the
 * confirmed state back to the FeedItem or puts the request back in the queue. hasError decides
 * which of those two a response body calls for.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledCustomToggleButton;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flag toggle of a feed post or a comment: shows whether the user has flagged the item, lets
 * a user with access toggle it, and turns the server's answer to a post's flag request into the
 * stored state. The caller sends the request itself (see bindFlagButton).
 */
public class FlagButtonHandler {

    private static final String TAG = FlagButtonHandler.class.getSimpleName();

    /**
     * May be null; every method that touches it returns early in that case.
     */
    private final StyledCustomToggleButton flagButton;
    /**
     * Held weakly so a recycled row does not keep a finished screen alive.
     */
    private final WeakReference<Activity> activity;

    /**
     * @param flagButton the button of the row, or null when its layout has none (then the
     *                   handler changes nothing on screen)
     */
    public FlagButtonHandler(StyledCustomToggleButton flagButton, Activity activity) {
        this.flagButton = flagButton;
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Shows the item's flag state: the active flag icon, checked, when the user has flagged it,
     * else the inactive one. A null item shows as not flagged.
     */
    public void updateFlagButton(FlagIncludesYou item) {
        if (flagButton == null) {
            return;
        }
        // Example: an item whose getFlagIncludesYou is true gets flag_icon_active on the left and
        // a checked button.
        boolean flagged = item != null && item.getFlagIncludesYou();
        flagButton.setCompoundDrawablesWithIntrinsicBounds(flagged ? R.drawable.flag_icon_active : R.drawable.flag_icon_inactive, 0, 0, 0);
        // The tint goes on the drawables just set.
        flagButton.setCheckedState(flagged);
    }

    /**
     * Binds a tap on the button to onFlagClick, which sends the flag or unflag request. A user who
     * is not logged in, is blocked from the event, or is not on the attendee list of an
     * invite-only event gets the access dialog instead and nothing is sent. The item is only used
     * to log the tap.
     */
    public void bindFlagButton(final FlagIncludesYou item, final Runnable onFlagClick) {
        if (flagButton == null) {
            return;
        }
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The access check runs on every tap, not when the button is bound, so a login or
                // access change made since binding is honoured.
                if (isRedirectedToAccess()) {
                    CCLogger.log(TAG, "bindFlagButton", "flagging needs access first, item = " + item);
                    return;
                }
                // A null runnable makes the tap do nothing after the check.
                if (onFlagClick != null) {
                    onFlagClick.run();
                }
            }
        });
    }

    /**
     * The answer to a post's flag (POST) or unflag (DELETE) request; see
     * {@link #newFlagResultCallback(FeedItem, QueuedShareItem)}.
     */
    public HttpClientResultCallback getFlagResultCallback(FeedItem feedItem, QueuedShareItem queueItem) {
        // Returns the same callback as the static factory; the instance's button and screen play
        // no part in it.
        return newFlagResultCallback(feedItem, queueItem);
    }

    /**
     * The answer to a post's flag (POST) or unflag (DELETE) request. A response body that holds an
     * "error" key, like a failed request, puts the request back in the upsync queue, except when
     * the post no longer exists (ITEM_NOT_FOUND). Any other response confirms the request: the
     * post is stored as flagged by the user after a POST and as not flagged after a DELETE.
     */
    public static HttpClientResultCallback newFlagResultCallback(final FeedItem feedItem, final QueuedShareItem queueItem) {
        return new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any result that is not a String, including null, is treated as an empty body,
                // which carries no error and so confirms the request.
                final String body = result instanceof String ? (String) result : null;
                // The error check, the re-queueing and the save run on the shared thread pool
                // rather than on the thread that delivered the response.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (hasError(body)) {
                            CCLogger.warn(TAG, "didFinishRequest", "flag request refused, queued again: " + body);
                            SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
                        } else if (feedItem != null) {
                            // Example: a confirmed POST stores true and a confirmed DELETE stores
                            // false. Without a FeedItem the confirmation is simply dropped, and
                            // nothing is re-queued.
                            feedItem.setFlagIncludesYou(queueItem.getMethod() == QueuedShareItem.Method.POST);
                            feedItem.save();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // A null error re-queues the request too; only the ITEM_NOT_FOUND case keeps it
                // out of the queue for good.
                if (hubError == null || HubError.HubErrorCode.ITEM_NOT_FOUND != hubError.getStatusCode()) {
                    SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
                }
            }
        };
    }

    /**
     * An empty body or one that is not a JSON object (a DELETE may answer with nothing) carries no
     * error.
     */
    static boolean hasError(String body) {
        if (body == null || body.trim().length() == 0) {
            return false;
        }
        try {
            // A body that is not a JSON object, such as a JSON array or plain text, makes this
            // throw and is read as no error.
            JSONObject json = JSONObjectInstrumentation.init(body);
            // Example: {"error":"x"} counts as an error and {"ok":true} does not. For an "error"
            // key set to JSON null, opt returns JSONObject.NULL rather than null, so that counts
            // as an error too.
            return json.opt("error") != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * @return true when the user was shown an access dialog (or has no way to get one) instead
     */
    private boolean isRedirectedToAccess() {
        // The screen may already be gone; then no access handler is looked up and only the login
        // check below applies.
        Activity current = activity.get();
        AccessHandler accessHandler = null;
        if (current instanceof FragmentActivity) {
            // Looks for a fragment under the tag access_handler; a screen without one falls
            // through to the login check.
            accessHandler = (AccessHandler) ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("access_handler");
        }
        if (accessHandler != null) {
            // A flag is a reaction to a post, checked like a like.
            return accessHandler.handleAccess(SyncableAction.LIKE, null, null);
        }
        // Without an access handler, only login is checked: a user who is logged in may flag.
        if (!AuthenticationHelper.isAuthenticated()) {
            if (current != null) {
                AuthenticationHelper.redirectToLoginPage(current, false, false);
            }
            // Returns true even when no screen is left to show the login page, so the tap still
            // sends nothing.
            return true;
        }
        return false;
    }
}
