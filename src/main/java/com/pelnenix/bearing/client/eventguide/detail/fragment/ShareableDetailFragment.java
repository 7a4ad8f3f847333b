/*
 * Adds sharing to a detail fragment. A Share menu item leads either to a list of share options or
 * straight to the social-sharing flow. That flow either opens a social-post screen from an nx URL
 * or shows a SocialSharingDialog whose network results are reported with toasts. The flag
 * isSocialSharingEnabledForEvent gates the menu: it is set in buildOtherObjects, saved in the
 * instance state, and cleared when no data model loads. After recreation, onCreate reattaches
 * delegates to dialogs it finds again by tag.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.ListDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.socialsharing.views.SocialSharingDialog;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract over the synced model type T; every share path identifies the shown entity by
 * getTableName and getOid.
 */
public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment<T> {

    /**
     * Gates the share menu item. Set in buildOtherObjects, written to "social_sharing_state" on
     * save, and forced to false in onFinishFetchingAllRelatedObjects when there is no data model.
     */
    private boolean isSocialSharingEnabledForEvent;
    /**
     * Replaced on every onCreate; only openAppChooser uses it, to build the app chooser intent.
     */
    private SocialSharingHandler socialSharingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so dialogs shown earlier may
        // still exist and need their delegates again.
        if (savedInstanceState != null) {
            restoreDialogFragmentListeners();
        }

        socialSharingHandler = new SocialSharingHandler();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // A fresh OpenedEvent is built on each menu build; the item is inflated only when both
        // this check and the fragment's own flag pass.
        OpenedEvent openedEvent = new OpenedEvent();

        if (isSocialSharingEnabledForEvent && openedEvent.isAllSocialEnabled()) {
            inflater.inflate(R.menu.detail_fragment_shared, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The share item is consumed here; every other item goes to the parent, whose return value
        // is passed on.
        switch (item.getItemId()) {
            case R.id.action_share:
                onShare();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected boolean isSocialSharingEnabledForEvent() {
        return isSocialSharingEnabledForEvent;
    }

    /**
     * Does nothing without a selected event. Events with EXTERNAL_SHARING get a list of share
     * options; other events skip the list and share the entity directly.
     */
    protected void onShare() {
        Event currentlySelectedEvent = Event.getSelectedEvent();
        if (currentlySelectedEvent == null) {
            return;
        }

        if (currentlySelectedEvent.featureEnabled(Event.Feature.EXTERNAL_SHARING)) {
            // The same "social_content_share" flag also chooses the listener in
            // getDialogListItemOnClickListenerDelegate. Each array's item order must therefore
            // match its listener's indices: for v2, 0 is social share, 1 is email and 2 is other
            // apps; for v1, 0 is email and 1 is social share.
            int socialShareOptions = ApplicationSettings.isFeatureEnabled("social_content_share") ?
                            R.array.social_share_options_v2 : R.array.social_share_options_v1;

            ListDialogFragment.ListDialogOnClickListenerDelegate onShareClickListener = getDialogListItemOnClickListenerDelegate();

            ListDialogFragment listDialogFragment = ListDialogFragment.buildDialog(com.pelnenix.bearing.R.string.detail_page_share_title, socialShareOptions, ListDialogFragment.ChoiceMode.NONE);
            listDialogFragment.setDialogOnClickDelegate(onShareClickListener);
            listDialogFragment.show(getFragmentManager());
        } else {
            SharedItem sharedItem = SharedItem.build(getTableName(), getOid(), CompassItem.ShareType.ENTITY);
            showShareDialog(sharedItem);
        }
    }

    /**
     * Stops early when actionRedirected reports that SHARE_TO_COMPASS_ITEM was handled elsewhere.
     * Otherwise the "social_event_feed_share" flag chooses between the social-post screen and the
     * SocialSharingDialog.
     */
    protected void showShareDialog(SharedItem sharedItem) {
        if (actionRedirected(SyncableAction.SHARE_TO_COMPASS_ITEM)) {
            return;
        }

        if (ApplicationSettings.isFeatureEnabled("social_event_feed_share")) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            // The nx URL built here is turned into an activity intent by IntentBuilder rather than
            // being started directly.
            uriBuilder.encodedPath("nx://socialpost");
            String socialPostingUrl = uriBuilder.toString();

            IntentBuilder intentBuilder = new IntentBuilder();
            Intent socialPostingIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), socialPostingUrl);
            // The extras carry the entity identity and image path, plus the detail action context
            // for analytics.
            socialPostingIntent.putExtra("entity_table_name", sharedItem.getEntityTableName());
            socialPostingIntent.putExtra("entity_oid", sharedItem.getEntityOid());
            socialPostingIntent.putExtra("photo_uri", sharedItem.getImagePath());
            socialPostingIntent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());

            startActivity(socialPostingIntent);
        } else {
            SocialSharingDialog dialog = SocialSharingDialog.shareWithSocialNetwork(sharedItem,
                    sharedItem.getShareType() == CompassItem.ShareType.PHOTO ? getPhotoSharingListener() : null);
            dialog.setTargetFragment(this, 0);
            // The dialog is shown only while attached to an activity. The HTTP result delegate is
            // set after show, so when there is no activity, neither happens.
            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), "social_sharing_dialog");
                dialog.setHttpClientResultDelegate(getHttpClientResultDelegate());
            }
        }
    }

    /**
     * The callback's toast field records whether any toast has been shown for this request. In
     * didStartRequest, a "pending" toast is scheduled for one second later and appears only if
     * nothing was shown before then. Example: a request that finishes at 0.4 s shows "shared" at
     * once, so the pending toast is skipped. A request that finishes at 2 s shows "pending" at 1 s
     * and "shared" at 5 s.
     */
    private HttpClientResultCallback getHttpClientResultDelegate() {

        return new HttpClientResultCallback() {

            Toast toast;

            @Override
            public void didStartRequest() {
                // Show the pending notice only if no result arrived within the first second
                Handler delayedStartHandler = new Handler(Looper.getMainLooper());
                delayedStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (toast == null) {
                            toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.activity_feed_notifications_post_pending, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 1000);
            }

            @Override
            public void didFinishRequest(int httpStatusCode, HttpHeaders httpHeaders, Object response) {
                // If the pending toast was already shown, the "shared" toast waits three seconds
                // so it does not replace the pending one right away.
                if (toast != null) {
                    Handler delayedFinishedHandler = new Handler(Looper.getMainLooper());
                    delayedFinishedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 3000);
                } else {
                    toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT);
                    toast.show();
                }

            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // Setting the field also stops a later pending toast if the error arrives within
                // the first second.
                toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.activity_feed_notifications_post_share_error, Toast.LENGTH_SHORT);
                toast.show();

                // A null hubError is allowed; the error is then logged without an exception.
                Exception exception = hubError != null ? hubError.getException() : null;
                CCLogger.error(ShareableDetailFragment.class.toString(), "getHttpClientResultDelegate", ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_post_share_error), exception);
            }
        };
    }

    /**
     * Each dialog is looked up in the manager it was shown with: the list dialog in
     * getFragmentManager, the social dialog in the activity's support manager under
     * "social_sharing_dialog". Unlike showShareDialog, this sets the photo sharing listener
     * whatever the share type.
     */
    private void restoreDialogFragmentListeners() {
        Fragment alertDialog = getFragmentManager().findFragmentByTag("alertDialog");

        if (alertDialog instanceof ListDialogFragment) {
            ((ListDialogFragment) alertDialog).setDialogOnClickDelegate(getDialogListItemOnClickListenerDelegate());
        }

        // This needs getActivity to be non-null at the time onCreate runs.
        Fragment socialSharingDialog = getActivity().getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
        if (socialSharingDialog instanceof SocialSharingDialog) {
            ((SocialSharingDialog) socialSharingDialog).setHttpClientResultDelegate(getHttpClientResultDelegate());
            ((SocialSharingDialog) socialSharingDialog).setSharingListener(getPhotoSharingListener());
        }
    }

    /**
     * The flag is read on each call, so the listener matches the option array chosen in onShare at
     * the same moment.
     */
    protected ListDialogFragment.ListDialogOnClickListenerDelegate getDialogListItemOnClickListenerDelegate() {
        return createListener(ApplicationSettings.isFeatureEnabled("social_content_share"));
    }

    /**
     * Does nothing without a selected event. The subject is filled with the event name. The HTML
     * body wraps the detail title in a link to the detail page URL, then appends the raw URL after
     * two line breaks. The share is logged only after the chooser is started.
     */
    protected void sendEmailIntent() {
        Event currentlySelectedEvent = Event.getSelectedEvent();
        if (currentlySelectedEvent == null) {
            return;
        }

        String contentLinkUrl = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());

        String subject = String.format(getString(com.pelnenix.bearing.R.string.social_share_email_subject), currentlySelectedEvent.getName());

        String contentLinkTag = "<a href=\"" + contentLinkUrl + "\">" + getDetailContentTitle() + "</a>";
        // For example, a body format of "See %s" becomes "See <a href=URL>Title</a><br><br>URL",
        // so the plain URL is there even if the link markup is not rendered.
        String message = String.format(getString(com.pelnenix.bearing.R.string.social_share_email_body), contentLinkTag) + "<br><br>" + contentLinkUrl;

        IntentBuilder intentBuilder = new IntentBuilder();

        Intent emailShareIntent = intentBuilder.getEmailShareIntent(getString(com.pelnenix.bearing.R.string.universal_action_chooser),
                        subject, message);

        startActivity(emailShareIntent);

        logShareViaEmail();
    }

    /**
     * Logs a social share action for this entity, with email as the single network in a one-item
     * list.
     */
    private void logShareViaEmail() {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, getTableName());
        params.put(TrackedParameterType.ENTITY_RECORD_OID, getOid());

        List<String> network = new ArrayList<>(1);
        network.add(TrackedParameterValue.AUTH_PROVIDER_EMAIL.toString());
        params.put(TrackedParameterType.NETWORK, network);

        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in buildOtherObjects, so a recreated fragment keeps the earlier decision
        // instead of asking SocialSharingHandler again.
        outState.putBoolean("social_sharing_state", isSocialSharingEnabledForEvent);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // On a first creation, sharing is on unless the handler reports it disabled or the
            // user blocked.
            isSocialSharingEnabledForEvent = !SocialSharingHandler.isSharingDisabledOrUserBlocked();
        } else {
            isSocialSharingEnabledForEvent = savedInstanceState.getBoolean("social_sharing_state");
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        // When detached, nothing changes, not even the flag. Otherwise the menu is invalidated so
        // that onCreateOptionsMenu runs again with the final flag.
        if (getActivity() != null) {
            if (getDataModel() == null) {
                isSocialSharingEnabledForEvent = false;
            }

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Each call broadcasts the SOCIAL_SHARE player action before opening the app chooser.
     */
    public void onShareWithApps(String contentLinkUrl, Map<String, String> metricsMap) {
        BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.SOCIAL_SHARE);
        openAppChooser(contentLinkUrl, metricsMap);
    }

    private void openAppChooser(String contentLinkUrl, Map<String, String> metricsMap) {
        // The chooser title, the link and the metrics are all handed to SocialSharingHandler,
        // which builds the intent.
        Intent shareIntent = socialSharingHandler.getAppChooserShareIntent(getString(com.pelnenix.bearing.R.string.detail_page_share_social_share), contentLinkUrl, metricsMap);
        startActivity(shareIntent);
    }

    /**
     * The listener maps list positions to share paths; the mapping depends on which option array
     * was shown. A position with no case is ignored.
     */
    private ListDialogFragment.ListDialogOnClickListenerDelegate createListener(boolean useNewVersion) {
        ListDialogFragment.ListDialogOnClickListenerDelegate listener;

        if (useNewVersion) {
            listener = new ListDialogFragment.ListDialogOnClickListenerDelegate() {
                @Override
                public void doSingleChoiceClick(ListDialogFragment listDialogFragment, int which) {
                    switch (which) {
                        case 0: {
                            SharedItem sharedItem = SharedItem.build(getTableName(), getOid(), CompassItem.ShareType.ENTITY);
                            showShareDialog(sharedItem);
                            break;
                        }
                        case 1: {
                            sendEmailIntent();
                            break;
                        }
                        case 2: {
                            // The metrics map is keyed by the string form of the parameter types.
                            // It carries the table name, the oid and the detail action context.
                            String contentLinkUrl = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());
                            Map<String, String> metricsMap = new HashMap<>();
                            metricsMap.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), getTableName());
                            metricsMap.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), getOid());
                            metricsMap.put(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());

                            onShareWithApps(contentLinkUrl, metricsMap);
                            break;
                        }
                    }
                }
            };
        } else {
            listener = new ListDialogFragment.ListDialogOnClickListenerDelegate() {
                @Override
                public void doSingleChoiceClick(ListDialogFragment listDialogFragment, int which) {
                    switch (which) {
                        case 0: {
                            sendEmailIntent();
                            break;
                        }
                        case 1: {
                            SharedItem sharedItem = SharedItem.build(getTableName(), getOid(), CompassItem.ShareType.ENTITY);
                            showShareDialog(sharedItem);
                            break;
                        }
                    }
                }
            };
        }

        return listener;
    }
}
