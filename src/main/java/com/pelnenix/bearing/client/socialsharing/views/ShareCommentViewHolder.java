/*
 * Binds one comment row from a share. The constructor only stores a weak reference to the
 * activity, the row view and the comment. bindWidgets must then run once: it looks up the child
 * views, shows either the post-options menu or the flag button depending on the
 * "social_event_feed_share" feature flag, fills in name, avatar, elapsed time and body, and wires
 * taps on the avatar and name to attendee navigation. A flag tap sends a DELETE or a create
 * request, and only a finished request flips the comment's flag state and redraws the button.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.socialsharing.handlers.FlagButtonHandler;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledCustomToggleButton;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Viewholder for comments on shares.
 */
public class ShareCommentViewHolder {

    private static final String TAG = ShareCommentViewHolder.class.getSimpleName();

    /**
     * Weak so the holder does not keep the activity alive; getActivity can return null once it is
     * gone, and the avatar, flag and navigation paths all allow for that.
     */
    private final WeakReference<FragmentActivity> activity;
    private final View view;
    public ShareComment shareComment;
    public LinearLayout container;
    public TextView attendeeName;
    public ImageView attendeeAvatar;
    public TextView elapsedTime;
    public TextView postText;
    public StyledCustomToggleButton flagButton;
    public ImageView postOptionsMenu;
    /**
     * Set only by loadFlagButton for a flaggable comment with a live activity. The flag callback
     * uses it only when the feature flag is off, which is the same condition under which
     * bindWidgets calls loadFlagButton.
     */
    private FlagButtonHandler flagButtonHandler;

    /**
     * No view lookup happens here. The setters dereference widget fields that stay null until
     * bindWidgets runs, so bindWidgets must come first.
     */
    public ShareCommentViewHolder(FragmentActivity activity, final View view, final ShareComment shareComment) {
        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.shareComment = shareComment;
    }

    public void bindWidgets() {
        //@formatter:off
        final View view = getView();
        this.container       = (LinearLayout) view.findViewById(R.id.cc_social_feed_bottom_card);
        this.attendeeName    = (TextView)     view.findViewById(R.id.cc_social_feed_attendee_name);
        this.attendeeAvatar  = (ImageView)    view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        this.elapsedTime     = (TextView)     view.findViewById(R.id.cc_social_feed_time_elapsed);
        this.postText        = (TextView)     view.findViewById(R.id.cc_social_feed_caption);
        // These four are forced visible on every bind, so any hidden state left on this view from
        // earlier is overridden.
        this.attendeeName.setVisibility(View.VISIBLE);
        this.attendeeAvatar.setVisibility(View.VISIBLE);
        this.elapsedTime.setVisibility(View.VISIBLE);
        this.postText.setVisibility(View.VISIBLE);
        this.flagButton      = (StyledCustomToggleButton) view.findViewById(R.id.cc_social_feed_flag);
        this.postOptionsMenu = (ImageView) view.findViewById(R.id.cc_social_feed_post_options_menu);
        //@formatter:on
        if(ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {
            loadPostOptionsMenu();
        } else {
            loadFlagButton();
        }
        setAttendeeName(shareComment.getContactName());
        setAttendeeAvatar(shareComment.getContactAvatar());
        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);
        // The creation timestamp string is parsed into a Date here, and setElapsedTime turns it
        // into a relative time label.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));
        setPostText(shareComment.getBody());
    }

    private void loadPostOptionsMenu() {
        this.postOptionsMenu.setVisibility(View.VISIBLE);
        postOptionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at tap time from the current shareComment field, with the "typeComment"
                // type string, the comment itself and null as the last argument. A fresh handler
                // executes each request.
                ActivityFeedPostOptionRequest activityFeedPostOptionRequest =
                        new ActivityFeedPostOptionRequest(
                                shareComment.getOid(),
                                "typeComment",
                                shareComment,
                                null
                        );
                ActivityFeedPostOptionsRequestHandler commentsPostOptionsRequestHandler = new ActivityFeedPostOptionsRequestHandler();
                commentsPostOptionsRequestHandler.executeRequest(activityFeedPostOptionRequest);
            }
        });
    }

    private void loadFlagButton() {
        // A comment that cannot be flagged gets its button hidden. A flaggable one whose activity
        // is already gone is left untouched, with no handler and no visibility change.
        if(shareComment.isFlaggable()) {
            if(getActivity() != null) {
                flagButtonHandler = new FlagButtonHandler(flagButton, getActivity());
                // The button is drawn in the comment's current flag state before the click action
                // is attached. That click action is handleFlagClick.
                flagButtonHandler.updateFlagButton(shareComment);
                flagButtonHandler.bindFlagButton(shareComment, new Runnable() {
                    @Override
                    public void run() {
                        handleFlagClick();
                    }
                });

                flagButton.setVisibility(View.VISIBLE);
            }
        } else {
            flagButton.setVisibility(View.GONE);
        }
    }

    private void bindAttendeeClick(final View view) {
        view.setEnabled(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read at tap time and may be null. navigateToAttendee's
                // instanceof check then turns the tap into a no-op.
                navigateToAttendee(shareComment, getActivity());
            }
        });
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return this.view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    public void setAttendeeAvatar(String avatarUrl) {
        final FragmentActivity activity = getActivity();
        // Image loading is skipped when the activity is gone or finishing, so no request is
        // started for a closing screen.
        if(activity != null && !activity.isFinishing()) {
            ImageLoader.loadImage(this.attendeeAvatar, avatarUrl, new ImageLoader.Options() {{
                // The avatar bypasses the memory cache. It is cached on disk with Glide's DATA
                // strategy, which stores the source data rather than transformed results.
                skipMemoryCache = true;
                diskCacheStrategy = DiskCacheStrategy.DATA;
            }});
        }
    }

    public void setElapsedTime(Date date) {
        CharSequence formattedDate = DateUtility.getElapsedTimeInSmartFormat(date);
        this.elapsedTime.setText(formattedDate);
    }

    public void setPostText(String content) {
        this.postText.setText(content);
    }

    public void setShareComment(ShareComment comment) {
        // Only the field is replaced and no widget is redrawn, so call bindWidgets again to show
        // the new comment. Click listeners read the field when tapped, so they already act on the
        // new comment.
        this.shareComment = comment;
    }


    /**
     * Handle the flag button click by creating the correct request based on the current state of the shareComment.
     */
    private void handleFlagClick() {
        if(shareComment != null) {

            final String endpoint = shareComment.getFlagUrl();
            // Captured here so the callback flips and redraws the comment that was actually
            // tapped, even if setShareComment swaps the field before the response arrives.
            final ShareComment comment = shareComment;

            // Define our callback that will hanlde unflag and flag results.
            HttpClientResultCallback callback = new HttpClientResultCallback() {
                @Override public void didStartRequest() { }
                @Override public void didFinishWithError(HubError _Error) { }
                // Only a finished request flips the flag state; the client error code is not
                // checked. Start and error callbacks do nothing, so a failed call leaves both the
                // comment and the button unchanged.
                @Override public void didFinishRequest(int _ClientErrorCode, HttpHeaders _Headers, Object _Results) {
                    comment.setFlagIncludesYou(!comment.getFlagIncludesYou());

                    // Update the flag button.
                    if(!ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {
                        flagButtonHandler.updateFlagButton(comment);
                    }
                }
            };

            // Already flagged means the flag is removed with a DELETE, and the access token is
            // sent as a query parameter. For example, an endpoint ending in /flag becomes
            // /flag?access_token= followed by the token.
            if(comment.getFlagIncludesYou()) {
                // Add the Access token as a parameters.
                String flagIncludesYouEndpoint = endpoint
                        + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken());

                // If the user has already flagged this comment, then we need to make a DELETE request to remove the active flag.
                CompassHubHandler flagRequestHandler = new CompassHubHandler();
                flagRequestHandler.doDelete(flagIncludesYouEndpoint, callback);

            } else {
                // There is no new Flag data, so just add the Access token to the request Object.
                JSONObject flagData = new JSONObject();
                // Not yet flagged means a new flag is created with a JSON body whose only field is
                // the access token.
                try {
                    flagData.put("access_token", AuthenticationHelper.getLocalAccessToken());

                    // Otherwise, create a new flag for this comment.
                    CompassHubHandler flagRequestHandler = new CompassHubHandler();
                    flagRequestHandler.doCreate(endpoint, flagData, callback);
                } catch(JSONException e) {
                    // If building the body fails, no request is sent and the flag state stays as
                    // it was.
                    CCLogger.error(TAG, "handleFlagClick", "Error parsing data from response", e);
                }
            }
        }
    }

    /**
     * Link to attendee's detail screen if possible.
     *
     * @param shareComment The share comment object this view is representing.
     * @param activity The Activity containing this ViewHolder.
     */
    private void navigateToAttendee(ShareComment shareComment, FragmentActivity activity) {
        // Navigation happens only inside CommentListActivity. A tap from any other host, or with
        // no activity, is ignored.
        if(shareComment != null && activity instanceof CommentListActivity) {
            // If they're showing as an attendee to navigate to.
            if(NavigationAccessController.isUserOnAttendeeList() || !NavigationAccessController.isEventInviteOnly()) {
                // If they're an attendee on this event, navigate to their profile
                NavigationHelper.navigateToAttendee(shareComment.getContactIdent(), activity);
            } else {
                // Not on the attendee list of an invite-only event, so offer the invite or access request dialog.
                AccessHandler accessHandler = ((CommentListActivity) getActivity()).getAccessHandler();
                // The host may have no access handler; in that case the tap shows nothing.
                if(accessHandler != null) {
                    accessHandler.showIWasInvitedOrRequestAccessDialog();
                }
            }
        }
    }
}
