/*
 * executeRequest tells the two runs apart by whether the request already holds a dialog response.
 * The first run stores the action keys in the request and passes the request, with this handler,
 * to the dialog. The second run reads the tapped index back through that stored list, so the list
 * must not change between the runs. The handler is Parcelable through CREATOR and the inherited
 * readFromParcel. A post's flag state changes at once and is saved in the background, while a
 * comment's changes only when the server answers. Flagging is checked against login and access
 * first; viewing a profile has its own invite-only check.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.socialsharing.handlers.FlagButtonHandler;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options menu of a feed post or a comment (an {@link ActivityFeedPostOptionRequest}). It
 * runs twice. The first run lists what can be done with the item: view the author's profile, and
 * flag the item as inappropriate or remove the user's flag when the item is flaggable. The list
 * is kept in the request as action keys and shown as a list dialog. The dialog runs this handler
 * again with the tapped row as the request's dialog response, and the second run carries out that
 * action. A request of any other type, or an item offering nothing, is cancelled.
 */
public class ActivityFeedPostOptionsRequestHandler extends RequestHandler {

    private static final String TAG = ActivityFeedPostOptionsRequestHandler.class.getSimpleName();

    /**
     * Keys are compared by value, and their order in the stored list is the row order, so the
     * dialog's index maps straight to a key.
     */
    static final String ACTION_VIEW_PROFILE = "viewProfile";
    static final String ACTION_FLAG = "flag";
    static final String ACTION_UNFLAG = "unflag";

    public ActivityFeedPostOptionsRequestHandler() {
    }

    /**
     * Used by CREATOR to rebuild the handler from a Parcel through the inherited readFromParcel.
     */
    private ActivityFeedPostOptionsRequestHandler(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void executeRequest(Request request) {
        if (!(request instanceof ActivityFeedPostOptionRequest)) {
            CCLogger.warn(TAG, "executeRequest", "expecting a post option request, got " + request);
            // A null request has nothing to cancel, so it is only logged.
            if (request != null) {
                request.onRequestCancelled();
            }
            return;
        }

        ActivityFeedPostOptionRequest optionRequest = (ActivityFeedPostOptionRequest) request;
        if (optionRequest.hasDialogResponded()) {
            performChosenAction(optionRequest);
        } else {
            showOptions(optionRequest);
        }
    }

    /**
     * @return the action keys offered for the request's item, in menu order
     */
    static List<String> buildMenuActions(ActivityFeedPostOptionRequest request) {
        // Example: a post by a known actor that the user already flagged gives [viewProfile,
        // unflag]. A post with no actor ident that cannot be flagged gives an empty list, and the
        // request is cancelled.
        List<String> actions = new ArrayList<>();
        if (!TextUtils.isEmpty(request.getActorIdent())) {
            actions.add(ACTION_VIEW_PROFILE);
        }
        if (isFlaggable(request)) {
            // The current flag state comes from getFlaggableItem, while isFlaggable checks the
            // feed item first and only then the comment.
            actions.add(request.getFlaggableItem().getFlagIncludesYou() ? ACTION_UNFLAG : ACTION_FLAG);
        }
        return actions;
    }

    private static boolean isFlaggable(ActivityFeedPostOptionRequest request) {
        FeedItem feedItem = request.getFeedItem();
        // A request with a feed item is judged by that item alone, even when it also holds a
        // comment.
        if (feedItem != null) {
            return feedItem.isFlaggable();
        }
        ShareComment comment = request.getShareComment();
        return comment != null && comment.isFlaggable();
    }

    private void showOptions(ActivityFeedPostOptionRequest request) {
        List<String> actions = buildMenuActions(request);
        if (actions.isEmpty()) {
            request.onRequestCancelled();
            return;
        }
        // Stored before the dialog appears, because the second run maps the tapped index back
        // through this list.
        request.setMenuActionsList(actions);

        Context context = ApplicationDelegate.getContext();
        String[] labels = new String[actions.size()];
        for (int i = 0; i < labels.length; i++) {
            // labelFor falls back to the flag label for any key it does not know.
            labels[i] = context.getString(labelFor(actions.get(i)));
        }

        DefaultAlertDialogFragment.Builder builder = new DefaultAlertDialogFragment.Builder();
        builder.setItems(labels, this);
        builder.setMainRequest(request);
        // When the context is not an ApplicationDelegate no dialog is shown, and the request is
        // neither completed nor cancelled here.
        if (context instanceof ApplicationDelegate) {
            ((ApplicationDelegate) context).showDialog(builder.build(), DefaultAlertDialogFragment.TAG);
        }
    }

    private static int labelFor(String action) {
        if (ACTION_VIEW_PROFILE.equals(action)) {
            return R.string.activity_feed_post_options_view_profile;
        } else if (ACTION_UNFLAG.equals(action)) {
            return R.string.activity_feed_post_options_unflag;
        }
        return R.string.activity_feed_post_options_flag;
    }

    private void performChosenAction(ActivityFeedPostOptionRequest request) {
        List<String> actions = request.getMenuActionsList();
        int index = request.getDialogResponse();
        // Example: with [viewProfile, flag], an index of 2 or -1 cancels the request, and an index
        // of 1 flags the item.
        if (actions == null || index < 0 || index >= actions.size()) {
            request.onRequestCancelled();
            return;
        }

        String action = actions.get(index);
        if (ACTION_VIEW_PROFILE.equals(action)) {
            viewProfile(request);
        } else if (ACTION_FLAG.equals(action) || ACTION_UNFLAG.equals(action)) {
            // A user sent to a login or access dialog gets a failure and no flag request goes out;
            // viewing a profile does not pass through this check.
            if (isRedirectedToAccess()) {
                request.onRequestFailed();
                return;
            }
            // A feed item wins over a comment when both are set, the same order isFlaggable uses.
            if (request.getFeedItem() != null) {
                toggleFlag(request.getFeedItem());
            } else if (request.getShareComment() != null) {
                toggleFlag(request.getShareComment());
            }
        }
        // Success is reported as soon as the requests are sent, before any server answer. It is
        // also reported when toggleFlag returned early for a missing flag URL, or viewProfile
        // found no activity.
        request.onRequestSucceeded();
    }

    /**
     * Opens the author's profile. On an invite-only event a user who is not on the attendee list
     * is offered the "I was invited / request access" dialog instead.
     */
    private void viewProfile(ActivityFeedPostOptionRequest request) {
        Activity activity = currentActivity();
        // With no current activity there is nowhere to navigate, so nothing happens and the caller
        // still reports success.
        if (activity == null) {
            return;
        }
        if (!NavigationAccessController.isUserOnAttendeeList() && NavigationAccessController.isEventInviteOnly()) {
            AccessHandler accessHandler = accessHandler(activity);
            if (accessHandler != null) {
                accessHandler.showIWasInvitedOrRequestAccessDialog();
            }
        } else {
            NavigationHelper.navigateToAttendee(request.getActorIdent(), activity);
        }
    }

    /**
     * Flags the post ({@link ActivityFeedFlagRequestHandler}), or removes the user's flag: DELETE on
     * the flag URL (token in the query) when the user has flagged it, its answer handled by
     * {@link FlagButtonHandler#newFlagResultCallback}. Like the flag button, the post shows the new
     * state at once and is stored.
     */
    private void toggleFlag(final FeedItem feedItem) {
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        // A post without an object or a flag URL is left unchanged and no request is sent.
        if (feedItemObject == null || TextUtils.isEmpty(feedItemObject.getFlagUrl())) {
            return;
        }
        String url = feedItemObject.getFlagUrl();
        boolean flagged = feedItemObject.getFlagIncludesYou();
        if (flagged) {
            QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, feedItem.getOid(), "feed_items");
            // The token is added as access_token in the query string, while the flag POST sends it
            // in a JSON body.
            new CompassHubHandler().doDelete(url + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken()),
                    FlagButtonHandler.newFlagResultCallback(feedItem, queueItem));
        } else {
            new ActivityFeedFlagRequestHandler().flag(feedItem);
        }
        // The new state is set right after the request is started, without waiting for an answer.
        // The save runs on the thread pool so the database write stays off the caller's thread.
        feedItem.setFlagIncludesYou(!flagged);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                feedItem.save();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same requests for a comment, on its "flag" link. Comments are not stored, so the comment's
     * state changes only once the server has answered.
     */
    private void toggleFlag(final ShareComment comment) {
        String url = comment.getFlagUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // The comment's state is inverted only here, after the server has answered; an
                // error leaves it as it was.
                comment.setFlagIncludesYou(!comment.getFlagIncludesYou());
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "toggleFlag", "Unable to change the comment's flag: " + error);
            }
        };
        // The current state picks the request: DELETE removes the user's flag, and POST with the
        // token in a JSON body adds one.
        if (comment.getFlagIncludesYou()) {
            new CompassHubHandler().doDelete(url + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken()), callback);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("access_token", AuthenticationHelper.getLocalAccessToken());
                new CompassHubHandler().doCreate(url, json, callback);
            } catch (JSONException e) {
                // When the body cannot be built no request goes out and the comment stays
                // unchanged.
                CCLogger.error(TAG, "toggleFlag", "Unable to build the flag request", e);
            }
        }
    }

    /**
     * @return true when the user was shown an access dialog (log in, blocked, not invited) instead
     */
    private boolean isRedirectedToAccess() {
        Activity activity = currentActivity();
        AccessHandler accessHandler = accessHandler(activity);
        if (accessHandler != null) {
            // When an access handler is found, its answer alone decides, and the login check below
            // runs only when there is none.
            return accessHandler.handleAccess(SyncableAction.LIKE, null, null);
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            if (activity != null) {
                // Without an activity the login page cannot be opened, but the action is still
                // refused.
                AuthenticationHelper.redirectToLoginPage(activity, false, false);
            }
            return true;
        }
        return false;
    }

    private static Activity currentActivity() {
        Context context = ApplicationDelegate.getContext();
        // Null when the application context is not an ApplicationDelegate.
        return context instanceof ApplicationDelegate ? ((ApplicationDelegate) context).getCurrentActivity() : null;
    }

    private static AccessHandler accessHandler(Activity activity) {
        if (activity instanceof FragmentActivity) {
            // Found by the "access_handler" tag in the activity's support fragment manager. The
            // result is null when no such fragment is attached or the activity is not a
            // FragmentActivity.
            return (AccessHandler) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("access_handler");
        }
        return null;
    }

    /**
     * Required by Parcelable; it builds handlers through the Parcel constructor.
     */
    public static final Parcelable.Creator<ActivityFeedPostOptionsRequestHandler> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionsRequestHandler>() {
        @Override
        public ActivityFeedPostOptionsRequestHandler createFromParcel(Parcel source) {
            return new ActivityFeedPostOptionsRequestHandler(source);
        }

        @Override
        public ActivityFeedPostOptionsRequestHandler[] newArray(int size) {
            return new ActivityFeedPostOptionsRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
