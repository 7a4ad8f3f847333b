/*
 * Shows one social feed post as a RecyclerView card and wires every action on it. On the first
 * bindWidgets call the child views are looked up, and then filled from the FeedItem held in the
 * CommentValuesModel, so setValuesModel must come first. Like and flag clicks send a request
 * through CompassHubHandler and change the in-memory FeedItem at once. They then run a save task
 * on the thread pool, and a failed like request is queued again with SynchronizationClient. Other
 * clicks open post detail, content detail, attendee or full-screen photo screens through the
 * weakly held activity.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ParsedEntity;
import com.pelnenix.bearing.client.eventguide.controller.FeedActivity;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.socialsharing.handlers.FlagButtonHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.StyledCustomToggleButton;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedViewHolder extends RecyclerView.ViewHolder {

    static final String TAG = ActivityFeedViewHolder.class.getSimpleName();

    /**
     * A WeakReference lets the activity be garbage collected while this holder lives, so
     * getActivity can return null.
     */
    private final WeakReference<AppCompatActivity> activity;
    private final View view;

    /**
     * The public widget fields stay null until the first bindWidgets call runs createWidgets.
     */
    public LinearLayout container;
    public TextView attendeeName;
    public ImageView attendeeAvatar;
    public TextView attendeeTime;
    public TextView sharedFrom;
    public TextView postText;
    public FlatRectangularLoadableImageView photo;
    public Button feedCommentButton;
    public StyledCustomToggleButton likeButton;
    public StyledCustomToggleButton flagButton;
    public FlagButtonHandler flagButtonHandler;
    public ImageView postOptionsMenu;

    /**
     * Holds the post being shown. Click listeners read it when clicked, not when bound, so a
     * recycled holder acts on its latest item.
     */
    CommentValuesModel valuesModel;

    public ActivityFeedViewHolder(AppCompatActivity activity, View view) {
        super(view);
        this.activity = new WeakReference<>(activity);
        this.view = view;
    }

    public CommentValuesModel getValuesModel() {
        return valuesModel;
    }

    public void setValuesModel(CommentValuesModel valuesModel) {
        this.valuesModel = valuesModel;
    }

    /**
     * Runs once per holder. The comment button's compound drawables are tinted medium grey with
     * SRC_ATOP, and the photo starts hidden until bindWidgets finds an image URL.
     */
    private void createWidgets() {
        View wrapper = getView();
        container = (LinearLayout)wrapper.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = (TextView) wrapper.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) wrapper.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        attendeeTime = (TextView) wrapper.findViewById(R.id.cc_social_feed_time_elapsed);
        attendeeTime.setVisibility(View.VISIBLE);
        postText = (TextView) wrapper.findViewById(R.id.cc_social_feed_caption);
        sharedFrom = (TextView) wrapper.findViewById(R.id.cc_social_feed_shared_from_session);
        photo = (FlatRectangularLoadableImageView) wrapper.findViewById(R.id.cc_social_feed_photo);

        if (photo != null) photo.setVisibility(View.GONE);

        feedCommentButton = (Button) wrapper.findViewById(R.id.cc_social_feed_comment_button);
        if (feedCommentButton != null) {
            Drawable[] drawables = this.feedCommentButton.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(feedCommentButton.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        likeButton = (StyledCustomToggleButton)wrapper.findViewById(R.id.cc_social_feed_like_button);
        if (likeButton != null) {
            likeButton.setUncheckedColor(R.color.cc_medium_grey);
            likeButton.setVisibility(View.VISIBLE);
        }

        flagButton = (StyledCustomToggleButton)wrapper.findViewById(R.id.cc_social_feed_flag);
        // A handler is built here on every first bind, but it is only used when the share feature
        // flag is off.
        flagButtonHandler = new FlagButtonHandler(flagButton, getActivity());

        postOptionsMenu = (ImageView) wrapper.findViewById(R.id.cc_social_feed_post_options_menu);
    }

    public void bindWidgets() {

        // The container field serves as the "already looked up" marker, so later binds reuse the
        // views found the first time.
        if (this.container == null) {
            createWidgets();
        }

        FeedItem item = valuesModel.getFeedItem();
        FeedItem.Actor actor = item.getActor();
        FeedItem.FeedItemObject obj = item.getObject();

        loadLikeButton(likeButton, item);
        // With the feature on, the post-options menu is set up and the flag button is left as it
        // is. Otherwise the flag button is set up and the menu is untouched.
        if (ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {
            loadPostOptionsMenu(postOptionsMenu, item);
        } else {
            loadFlagButton(flagButton, item);
        }

        if (actor != null) {
            this.attendeeName.setText(actor.getDisplayName());
            // The avatar skips the memory cache and keeps only the source data on disk.
            ImageLoader.loadImage(this.attendeeAvatar, actor.getRemoteImage(), new ImageLoader.Options() {{
                this.skipMemoryCache = true;
                this.diskCacheStrategy = DiskCacheStrategy.DATA;
            }});
        }

        setEventPostContext();

        this.attendeeTime.setText(DateUtility.getElapsedTimeInSmartFormat(item.getPublished()));
        // Unlike the other fields, obj is used without a null check here and below, so a bound
        // item must have an object.
        updateCommentCount(this.feedCommentButton, obj.getCommentsTotalCount());

        String postTextString = obj.getContent();
        if (postTextString != null) {
            // Trimming first means content made only of whitespace counts as empty and hides the
            // text view.
            postTextString = postTextString.trim();
        }
        if (TextUtils.isEmpty(postTextString)) {
            this.postText.setVisibility(View.GONE);
        } else {
            this.postText.setVisibility(View.VISIBLE);
            this.postText.setText(postTextString);
        }
        // The low-res thumbnail wins over the remote image. If neither is present the URL stays
        // empty and the photo is hidden.
        String imgUrl = "";
        // if there's a low res thumb, use it
        if (!TextUtils.isEmpty(obj.getThumbLowRes())) {
            imgUrl = obj.getThumbLowRes();
        }
        // if there's no low res thumb, use the remote image url (if present)
        else if (!TextUtils.isEmpty(obj.getRemoteImage())) {
            imgUrl = obj.getRemoteImage();
        }
        if (TextUtils.isEmpty(imgUrl)) {
            this.photo.setVisibility(View.GONE);
        } else {
            ImageLoader.loadImage(this.photo, imgUrl, new ImageLoader.Options() {{
                this.centerCrop = true;
                this.placeHolderId = R.drawable.pre_load;
                this.crossFade = true;
            }});
            this.photo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up click targets, comment button visibility and the "shared from" line for the current
     * item. It does nothing when the item or its object is null.
     */
    private void setEventPostContext() {
        FeedItem item = valuesModel.getFeedItem();
        if (item != null && item.getObject() != null) {
            // The photo click is bound only when a low-res thumbnail exists, not when only a
            // remote image does.
            if (!TextUtils.isEmpty(item.getObject().getThumbLowRes())) {
                bindPhotoClick(this.photo);
            }
            bindSharedFromClick(this.sharedFrom);
            bindAttendeeClick(this.attendeeName);
            bindAttendeeClick(this.attendeeAvatar);

            this.attendeeName.setEnabled(true);
            this.attendeeAvatar.setEnabled(true);

            this.likeButton.setVisibility(View.VISIBLE);
            if (item.isCommentable()) {
                this.feedCommentButton.setVisibility(View.VISIBLE);
            } else {
                this.feedCommentButton.setVisibility(View.GONE);
            }

            // The "shared from" text is only set when a target resolves to a non-empty name.
            // Otherwise the view keeps its previous text.
            FeedItem.Target target = item.getTarget();
            if (target != null) {
                String objectType = target.getObjectType();

                String oid = target.getOid();

                ParsedEntity parsedEntity = new ParsedEntity(objectType, oid);
                String name = parsedEntity.getName();
                String entityName = null;
                Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

                // A parsed name equal to the localized "unknown" string is treated like null, and
                // the active event's name is used instead.
                if (name != null && !getActivity().getString(com.pelnenix.bearing.R.string.unknown).equals(name)) {
                    entityName = name;
                } else if (activeEvent != null) {
                    entityName = activeEvent.getName();
                }
                if (!TextUtils.isEmpty(entityName)) {
                    String shareFrom = getActivity().getString(com.pelnenix.bearing.R.string.activity_feed_shared_from);
                    SpannableStringBuilder spannableEntityName = new SpannableStringBuilder(shareFrom + " " + entityName);
                    // The span starts at the prefix length, so it colours the separating space and
                    // the entity name. For example, a prefix of 11 characters colours from index
                    // 11 to the end.
                    spannableEntityName.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.subtitle_link)), shareFrom.length(), spannableEntityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.sharedFrom.setText(spannableEntityName);
                }
            }
        }
    }

    private void bindSharedFromClick(View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedItem item = valuesModel.getFeedItem();
                if (item == null) {
                    return;
                }
                FeedItem.Target target = item.getTarget();
                if (target == null) {
                    return;
                }

                String entityTableName = target.getObjectType();
                String entityOid = target.getOid();

                // The target's object type picks a content provider. An unknown type falls back to
                // the post detail screen.
                CompassItem.TableNameProvider provider = CompassItem.TableNameProvider.providerFor(entityTableName);
                if (provider == null) {
                    // Courtesy fallback in case we don't recognize the target object type
                    navigateToPostDetail(item);
                } else {
                    navigatToContentDetail(provider, entityOid);
                }
            }
        });
    }

    private void bindAttendeeClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAttendee(valuesModel.getFeedItem(), getActivity());
            }
        });
    }

    private void bindPhotoClick(View view) {
        view.setEnabled(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToPhoto(valuesModel.getFeedItem(), getActivity());
            }
        });
    }

    /**
     * Only String results are handed to ResultSaveTask, which gets the callback itself.
     */
    final HttpClientResultCallback getLikeResultCallback(final FeedItem feedItem, final QueuedShareItem queueItem) {
        return new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(final int statusCode, final HttpHeaders headers, final Object result) {
                if (result instanceof String) {
                    new ResultSaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                }
            }

            @Override
            public void didFinishWithError(final HubError hubError) {
                // Every error except ITEM_NOT_FOUND re-queues the like or unlike for later upsync,
                // and a null error re-queues too.
                if (hubError == null || HubError.HubErrorCode.ITEM_NOT_FOUND != hubError.getStatusCode()) {
                    SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
                }
            }
        };
    }

    private void bindLike(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The access-handler fragment tagged "access_handler" is asked for the LIKE action
                // only when the user is not signed in and the view's context is a
                // FragmentActivity. Otherwise the like goes ahead.
                if (!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity) {
                    AccessHandler accessHandler = (AccessHandler) ((FragmentActivity)v.getContext()).getSupportFragmentManager().findFragmentByTag("access_handler");
                    accessHandler.handleAccess(SyncableAction.LIKE, null, null);
                } else {
                    StyledCustomToggleButton likeButton = (StyledCustomToggleButton) v;
                    FeedItem feedItem = valuesModel.getFeedItem();
                    if (feedItem != null) {
                        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
                        if (feedItemObject != null) {
                            String url;
                            QueuedShareItem queueItem;
                            // If the user already likes the post, a DELETE is queued and sent.
                            // Otherwise a POST is used, both against the same likes URL.
                            if (feedItemObject.getLikesIncludesYou()) {
                                url = feedItemObject.getLikesUrl();
                                queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, feedItem.getOid(), "feed_items");
                            } else {
                                url = feedItemObject.getLikesUrl();
                                queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, feedItem.getOid(), "feed_items");
                            }
                            HttpClientResultCallback saveDelegate = getLikeResultCallback(feedItem, queueItem);

                            if (feedItemObject.getLikesIncludesYou()) {
                                // The delete carries the access token as a query parameter, while
                                // the create below sends it in a JSON body.
                                new CompassHubHandler().doDelete(url + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken()), saveDelegate);
                                // The count changes at once without waiting for the server. For
                                // example, a total of 3 that includes you becomes 2, and 3 that
                                // doesn't becomes 4.
                                feedItem.setLikesCount(feedItemObject.getLikesTotalCount() - 1);
                            } else {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("access_token", AuthenticationHelper.getLocalAccessToken());
                                    new CompassHubHandler().doCreate(url, json, saveDelegate);
                                } catch (JSONException e) {}
                                feedItem.setLikesCount(feedItemObject.getLikesTotalCount() + 1);
                            }
                            // The argument is read before the setter runs, so this flips the state
                            // the request was built from.
                            feedItem.setLikesIncludesYou(!feedItemObject.getLikesIncludesYou());
                        }

                        // LikeSaveTask runs even when the item has no object, in which case
                        // nothing above changed.
                        new LikeSaveTask(this, feedItem, likeButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    public void updateCommentCount(Button commentButton, int totalCount) {
        // The plural resource picks its form from totalCount, which is also passed as the format
        // argument.
        String commentCountString = getActivity().getResources().getQuantityString(R.plurals.event_post_comment_count, totalCount, totalCount);
        commentButton.setText(commentCountString);
    }

    private void loadLikeButton(StyledCustomToggleButton likeButton, FeedItem feedItem) {
        updateLikeButton(likeButton, feedItem);

        bindLike(likeButton);
    }

    /**
     * Sets the count text, then the colour, heart drawable and checked state from whether the
     * user's like is included. A missing object counts as zero likes, not liked.
     */
    final void updateLikeButton(StyledCustomToggleButton button, FeedItem feedItem) {
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        int likeCount = 0;

        if (feedItemObject != null) {
            likeCount = feedItemObject.getLikesTotalCount();
        }

        updateLikeCount(button, likeCount);

        Resources resources = button.getResources();

        if (feedItemObject != null && feedItemObject.getLikesIncludesYou()) {
            button.setTextColor(resources.getColor(R.color.list_section_header_base));
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_active,0, 0, 0);
            button.setCheckedState(true);
        } else {
            button.setTextColor(resources.getColor(R.color.cc_medium_grey));
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_inactive,0, 0, 0);
            button.setCheckedState(false);
        }
    }

    private void updateLikeCount(StyledCustomToggleButton button, int likeCount) {
        String likeCountString = "";

        // A zero or negative count shows the plain "like" label instead of a number, for example 0
        // gives the label and 1 gives the singular plural form.
        if (likeCount <= 0) {
            likeCountString = getActivity().getResources().getString(com.pelnenix.bearing.R.string.activity_feed_feed_like);
        } else {
            likeCountString = getActivity().getResources().getQuantityString(R.plurals.event_post_like_count, likeCount, likeCount);
        }


        button.setText(likeCountString);
    }

    /**
     * The flag click runs handleFlagClick through the handler's Runnable.
     */
    private void loadFlagButton(StyledCustomToggleButton flagButton, FeedItem feedItem) {
        flagButtonHandler.updateFlagButton(feedItem);
        flagButtonHandler.bindFlagButton(feedItem, new Runnable() {
            @Override
            public void run() {
                handleFlagClick();
            }
        });

        // This comes after the handler's update, so the icon and visibility chosen here are
        // applied last. Non-flaggable posts hide the button.
        if (feedItem.isFlaggable()){
            if (feedItem.getObject().getFlagIncludesYou() == true){
                flagButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_icon_active,0, 0, 0);
            } else {
                flagButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_icon_inactive,0, 0, 0);
            }
            flagButton.setVisibility(View.VISIBLE);
        } else {
            flagButton.setVisibility(View.GONE);
        }
    }

    private void loadPostOptionsMenu(ImageView button, final FeedItem feedItem) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking context depends on the hosting activity type and stays null for any
                // other host.
                TrackedParameterContext actionContext = null;
                if (getActivity() instanceof FeedActivity) {
                    actionContext = TrackedParameterContext.ACTION_CONTEXT_POST_OPTIONS_MENU;
                } else if (getActivity() instanceof CommentListActivity) {
                    actionContext = TrackedParameterContext.ACTION_CONTEXT_POST_DETAIL_OPTIONS_MENU;
                }

                ActivityFeedPostOptionRequest postOption = new ActivityFeedPostOptionRequest(feedItem.getOid(), "typePost", feedItem, actionContext);
                new ActivityFeedPostOptionsRequestHandler().executeRequest(postOption);
            }
        });
    }

    /**
     * Works like the like toggle: a DELETE with the token in the query if the user has already
     * flagged the post, otherwise a POST with a JSON token body.
     */
    private void handleFlagClick() {
        FeedItem feedItem = valuesModel.getFeedItem();
        if (feedItem != null) {
            FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
            if (feedItemObject != null) {
                String url;
                QueuedShareItem queueItem;
                if (feedItemObject.getFlagIncludesYou() == true) {
                    url = feedItemObject.getFlagUrl();
                    queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, feedItem.getOid(), "feed_items");
                } else {
                    url = feedItemObject.getFlagUrl();
                    queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, feedItem.getOid(), "feed_items");
                }
                HttpClientResultCallback saveDelegate = flagButtonHandler.getFlagResultCallback(feedItem, queueItem);
                if (feedItemObject.getFlagIncludesYou() == true) {
                    new CompassHubHandler().doDelete(url + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken()), saveDelegate);
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("access_token", AuthenticationHelper.getLocalAccessToken());
                        new CompassHubHandler().doCreate(url, json, saveDelegate);
                    } catch (JSONException e) {
                        //do nothing
                    }
                }
                // The flag state is flipped at once, before any server reply.
                feedItem.setFlagIncludesYou(feedItemObject.getFlagIncludesYou() ? false : true);
            }
            // FlagSaveTask runs even when the object is null and nothing was toggled.
            new FlagSaveTask(this, feedItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns null once the activity has been collected. navigateToPostDetail checks for this
     * before using it.
     */
    public AppCompatActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return view;
    }

    /**
     * Makes the whole card and the comment button open post detail. When neither condition holds,
     * their listeners are left unchanged. bindWidgets must have run first so feedCommentButton is
     * set.
     */
    public void setCommentsNavigatable(final FeedItem feedItem) {

        if (feedItem.isCommentable() ||
                ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {

            itemView.setOnClickListener(getCommentClickListener(feedItem));
            feedCommentButton.setOnClickListener(getCommentClickListener(feedItem));
        }
    }

    private View.OnClickListener getCommentClickListener(final FeedItem feedItem) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToPostDetail(feedItem);
            }
        };
    }

    /**
     * Builds the comment-post endpoint by adding the object oid and "comments" to the social feed
     * comment base URL, with the local access token as a query parameter.
     */
    public Uri getCommentPostUrl(String objectOid) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED_COMMENT_POST);
        builder.appendPath(objectOid);
        builder.appendPath("comments");
        builder.appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());

        return builder.build();
    }

    /**
     * Turns the provider's plural table name and the oid into an nx URL. When none is returned, no
     * screen opens.
     */
    public void navigatToContentDetail(CompassItem.TableNameProvider provider, final String entityOid) {
        String nxUrl = SocialSharingHandler.getNxUrlForContext(provider.getPluralForm(), entityOid);
        if (nxUrl != null) {
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent detailIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
            getActivity().startActivity(detailIntent);
        }
    }

    public void navigateToPostDetail(FeedItem feedItem) {
        // Uses the same gate as setCommentsNavigatable: the post must be commentable or the share
        // feature must be on.
        if (feedItem.isCommentable() || ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {
            FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
            if (feedItemObject != null && getActivity() != null) {
                final FragmentActivity activity = getActivity();
                CompassUriBuilder builder = new CompassUriBuilder("nx://commentList");
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, builder.toString());

                // The detail screen gets the table name, the object oid, a ready comment-post URL
                // and the whole feed item.
                intent.putExtra("table_name", "feed_items")
                        .putExtra("feed_item_oid", feedItemObject.getOid())
                        .putExtra("comment_create_url", getCommentPostUrl(feedItemObject.getOid()).toString());
                intent.putExtra("feed_item", feedItem);

                if (feedItem.getObject() != null && !TextUtils.isEmpty(feedItem.getObject().getRemoteImage())) {
                    intent.putExtra("photo_url", feedItem.getObject().getRemoteImage());
                }

                // The result returns to the activity's onActivityResult with request code 4632.
                activity.startActivityForResult(intent, 4632);
            }
        }
    }

    public void navigateToAttendee(FeedItem feedItem, Context context) {
        FeedItem.Actor actor = feedItem.getActor();
        if (actor != null && context instanceof FragmentActivity) {

            // For invite-only events, a user not on the attendee list gets the access dialog
            // instead of the profile.
            if (!NavigationAccessController.isUserOnAttendeeList() && NavigationAccessController.isEventInviteOnly()) {
                AccessHandler accessHandler = (AccessHandler) ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("access_handler");
                accessHandler.showIWasInvitedOrRequestAccessDialog();
            } else {
                NavigationHelper.navigateToAttendee(actor.getIdent(), context);
            }
        }
    }

    public void navigateToPhoto(FeedItem feedItem, Context context) {
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        if (feedItemObject != null) {

            String photoUrl = feedItemObject.getRemoteImage();
            String selectedEventOid = Event.getSelectedEventOid();

            String assetPath = "";
            if (!TextUtils.isEmpty(selectedEventOid)) {
                // The asset path is the part of the photo URL from where the selected event oid
                // first appears. For example, "a/b/E1/p.jpg" with oid "E1" gives "E1/p.jpg". If
                // the oid is not found or sits at index 0, the path stays empty.
                int pathIndex = photoUrl.indexOf(selectedEventOid);
                if (pathIndex > 0) {
                    assetPath = photoUrl.substring(pathIndex);
                }
            }
            FullScreenImageLoader fullScreenAssetImageLoader = new FullScreenImageLoader(context);

            Asset asset = new Asset();
            asset.setAssetType("IMAGE_USER");
            asset.setAssetPath(assetPath);
            asset.setAssetUrl(photoUrl);

            // The viewer gets this single asset and opens it straight away.
            fullScreenAssetImageLoader.addAsset(asset);
            fullScreenAssetImageLoader.show(asset);
        }
    }
}
