/*
 * Shows one session's detail screen as a RecyclerView list made of section binders, built from the
 * session model and its related presenters, tags, polls, surveys, subsessions, photos, related
 * sessions and documents. buildOtherObjects assembles the binders into an adapter, and
 * onFinishFetchingAllRelatedObjects attaches that adapter to the view, restores the scroll
 * position, then starts the live Q&A state request and the user-photo fetch. The related lists and
 * the main section are kept in fields and written to the instance-state Bundle, so a recreated
 * fragment reuses them; buildOtherObjects only builds the ones still null. While the fragment is
 * started, a local broadcast receiver and a content observer refresh the list on user, messaging,
 * photo-share and schedule changes. Bottom buttons lead to notes, reminders, schedule requests,
 * bookmarks and the camera, and the camera and reminder results come back through
 * onActivityResult.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment which displays a session and all of its related objects (presenters, subsessions,
 * related activities, polls, etc.).
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements DetailOptionallyLoginCallback,
        SessionDetailMainCallback, UserPhotosWatcher {

    /**
     * Logging tag passed to every CCLogger call in this class.
     */
    private static final String TAG = SessionDetailFragment.class.getSimpleName();

    /**
     * Bundle keys. Each one pairs a write in onSaveInstanceState with a read in onCreate, so
     * renaming only one side silently loses that piece of state when the fragment is recreated.
     */
    private static final String RECYCLER_VIEW_STATE_KEY = "recycler_layout_position";
    private static final String SESSION_DETAIL_MAIN_SECTION_KEY = "session_main_data";
    private static final String DESCRIPTION_DATA_KEY = "description_data";
    private static final String ALL_RELATED_ALL_PHOTOS_KEY = "allRelatedPhotos";
    private static final String SESSION_PRESENTERS_KEY = "session_presenters";
    private static final String POLLS_KEY = "polls";
    private static final String SURVEYS_KEY = "surveys";
    private static final String SUBSESSIONS_KEY = "subsessions";
    private static final String RELATED_SESSIONS_KEY = "related_sessions";
    private static final String TAGS_KEY = "session_tags";

    /**
     * Adapter built at the end of buildOtherObjects. It stays null if that method returned early,
     * so callbacks check it before notifying. The main section binder is always added first, which
     * is why the main-section refreshes here call notifyItemChanged(0).
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * LayoutManager state captured in onPause and saved under RECYCLER_VIEW_STATE_KEY. It is
     * reapplied right after the adapter is attached.
     */
    private Parcelable listState;

    /**
     * Cached section data. A null field means "not built yet", and buildOtherObjects fills only
     * the null ones. Restored values are therefore reused as they are instead of being queried
     * again.
     */
    private DetailPhotosModel relatedPhotos;
    private SessionDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private List<SessionRow> relatedSessions;
    private List<SessionRow> relatedSubsessions;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<Presenter> relatedPresenters;
    private List<Tag> relatedTags;
    private BookmarkHelper bookmarkHelper;
    /**
     * Recreated and registered in onStart, and released in onStop.
     */
    private ContentObserver contentObserver;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Null when the photo section is not shown. populatePhotos and the loading toggles check it
     * first, so photo updates are dropped while no section exists.
     */
    private SessionPhotoDataBinder photoDataBinder;
    /**
     * Most recent user-photo fetcher, with this fragment registered as its watcher. The watcher is
     * removed in onStop.
     */
    private SessionUserPhotosFetcher photosFetcher;
    /**
     * Set in onActivityResult after a camera or gallery pick and consumed in onResume, which
     * defers the share dialog until the fragment is resumed.
     */
    private boolean launchPhotoSharingDialog;
    /**
     * Both live Q&A binders exist only when the "live_qa" feature is on. The header starts with
     * empty text and gets its title in loadLiveQaState.
     */
    private LiveQADataBinder liveQaDataBinder;
    private SectionHeaderDataBinder liveQASectionHeaderBinder;
    /**
     * Created lazily once in getPhotoSharingListener and then reused.
     */
    private SocialSharingListener photoSharingListener;
    /**
     * Created fresh in onCreate when there is no saved state, otherwise restored. Its registration
     * flag decides whether onStart reports the view-session-detail player action.
     */
    private GameState gameState;

    /**
     * Uri of the photo picked or captured for sharing. It is saved as a string under "imagePath"
     * because the Bundle write stores its toString form.
     */
    private Uri imagePath = null;
    /**
     * Assigned in onFinishFetchingAllRelatedObjects, and null until then. onPause and the banner
     * callbacks read it.
     */
    private RecyclerView recyclerView;

    /**
     * Public no-argument constructor, which the framework needs to re-instantiate the fragment
     * reflectively on restore.
     */
    public SessionDetailFragment() { }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SESSION_DETAIL_MAIN_SECTION_KEY, relatedMainData);
        outState.putParcelable(DESCRIPTION_DATA_KEY, descriptionData);
        // Lists are stored as Parcelable arrays. A null list is stored as null, so onCreate leaves
        // the field null and the section is rebuilt. An empty list becomes a zero-length, non-null
        // array, which onCreate passes to restoreObjectFromParcelableArray instead of skipping.
        outState.putParcelableArray(TAGS_KEY, relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
        outState.putParcelableArray(SESSION_PRESENTERS_KEY, relatedPresenters != null ? relatedPresenters.toArray(new Presenter[relatedPresenters.size()]) : null);
        outState.putParcelableArray(POLLS_KEY, relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray(SURVEYS_KEY, relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null);
        outState.putParcelableArray(SUBSESSIONS_KEY, relatedSubsessions != null ? relatedSubsessions.toArray(new SessionRow[relatedSubsessions.size()]) : null);
        outState.putParcelableArray(RELATED_SESSIONS_KEY, relatedSessions != null ? relatedSessions.toArray(new SessionRow[relatedSessions.size()]) : null);
        outState.putParcelable(RECYCLER_VIEW_STATE_KEY, listState);

        // The Uri is stored as its string form and parsed back with Uri.parse in onCreate.
        if (imagePath != null) {
            outState.putString("imagePath", imagePath.toString());
        }

        outState.putParcelable(ALL_RELATED_ALL_PHOTOS_KEY, relatedPhotos);
        // Clears the registration flag before saving, so a fragment restored from this Bundle, for
        // example after rotation, does not report VIEW_SESSION_DETAIL again in onStart. The flag
        // is cleared on the live object as well, so a later onStart of this same instance also
        // skips the report.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable("game_state", gameState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new helper on every onCreate. Only handleToggleBookmark uses it.
        bookmarkHelper = new BookmarkHelper();
        // With saved state, the cached section data is restored so buildOtherObjects skips the
        // database queries. Without it, only gameState is created and every cached field stays
        // null, to be built fresh.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(RECYCLER_VIEW_STATE_KEY);
            relatedMainData = savedInstanceState.getParcelable(SESSION_DETAIL_MAIN_SECTION_KEY);
            descriptionData = savedInstanceState.getParcelable(DESCRIPTION_DATA_KEY);
            relatedPhotos = savedInstanceState.getParcelable(ALL_RELATED_ALL_PHOTOS_KEY);

            // Each array is converted only when present. A missing key leaves the field null, and
            // that section is rebuilt.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(SESSION_PRESENTERS_KEY);
            if (parcelables != null) {
                relatedPresenters = SyncObject.restoreObjectFromParcelableArray(parcelables, Presenter.class);
            }
            parcelables = savedInstanceState.getParcelableArray(POLLS_KEY);
            if (parcelables != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(parcelables, Survey.class);
            }
            parcelables = savedInstanceState.getParcelableArray(SURVEYS_KEY);
            if (parcelables != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(parcelables, Survey.class);
            }
            parcelables = savedInstanceState.getParcelableArray(SUBSESSIONS_KEY);
            if (parcelables != null) {
                relatedSubsessions = SyncObject.restoreObjectFromParcelableArray(parcelables, SessionRow.class);
            }
            parcelables = savedInstanceState.getParcelableArray(RELATED_SESSIONS_KEY);
            if (parcelables != null) {
                relatedSessions = SyncObject.restoreObjectFromParcelableArray(parcelables, SessionRow.class);
            }
            parcelables = savedInstanceState.getParcelableArray(TAGS_KEY);
            if (parcelables != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(parcelables, Tag.class);
            }

            // Reverses the string form written in onSaveInstanceState.
            if (savedInstanceState.getString("imagePath") != null) {
                imagePath = Uri.parse(savedInstanceState.getString("imagePath"));
            }
            // Restored with its registration flag already false, as set before saving.
            gameState = savedInstanceState.getParcelable("game_state");
        } else {
            gameState = new GameState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout holds the RecyclerView and the progress bar that
        // onFinishFetchingAllRelatedObjects later switches between.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // recyclerView is null if the related objects never finished loading. In that case
        // listState keeps whatever onCreate restored, so it is still saved.
        if(recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();
        // getView() is null if the view was destroyed before fetching finished. In that case
        // nothing is attached and no network work is started.
        View rootView = getView();

        if(rootView != null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.view_detail_main_recyclerview);

            // Turning off change animations makes notifyItemChanged rebind a row in place instead
            // of cross-fading old and new views. The main section row is refreshed often by the
            // bookmark, reminder and schedule updates.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
            // The adapter comes from buildOtherObjects. If that method returned early without a
            // data model, the field is null at this point.
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            // Scroll state is restored only after the adapter is set, so the saved position can be
            // resolved against real items.
            if (listState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }

            // Hides the progress bar as the list becomes visible.
            rootView.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);

            // The same feature check as in buildOtherObjects, so the state request runs only when
            // the live Q&A binders exist.
            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                loadLiveQaState();
            }

            // fetchUserGeneratedPhotos dereferences relatedPhotos, which buildOtherObjects sets
            // only when a data model exists; this check keeps the two in step. Passing false lets
            // cached user photos be reused instead of fetched again.
            if (getDataModel() != null) {
                fetchUserGeneratedPhotos(false);
            }
        }
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // The superclass runs first. Everything below depends on getDataModel() being available.
        super.buildOtherObjects(savedInstanceState);

        // We should have a data model at this point.. Something went wrong if we don't...
        if(getDataModel() == null) {
            // Returns without assigning this.adapter, which leaves the list with no adapter.
            return;
        }

        // Binders are collected in display order and handed to the adapter in one addAllBinder
        // call. The order of the adds below is the on-screen section order, except for banners
        // inserted at index 1.
        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        // A local adapter that shadows the field. It is published to the field only after every
        // binder is added, which is why the banner callbacks reach the field through
        // SessionDetailFragment.this.adapter.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();

        // The key is "session". Locale.US keeps toLowerCase independent of the device locale, for
        // example the Turkish dotless i. The helper is only passed to TagDataBinder.
        @SuppressWarnings("ConstantConditions")
        LocalizationResIdHelper localizationResIdHelper = new LocalizationResIdHelper(Session.class.getSimpleName().toLowerCase(Locale.US));

        Event event = Event.getSelectedEvent();

        // main section (date, location, icons, etc.)
        if (relatedMainData == null) {
            // Built from the database only when it was not restored from the Bundle.
            relatedMainData = buildMainSection();
        }
        // The callback and the bookmark flag are set on every build, not only for a new section. A
        // restored section therefore also points at this fragment and shows the current bookmark
        // state.
        relatedMainData.setSessionDetailMainCallback(this);
        relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));
        // Null when the session has no schedule item for the user, which keeps the default add
        // action below.
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(getDataModel());

        AvailableAction scheduleAction = AvailableAction.ADD_TO_SCHEDULE;

        // Set the initial values as if there is no schedule item
        if (scheduleItem != null) {
            // Example: an item with any status other than pending_registration, such as a
            // confirmed one, gives REMOVE_FROM_SCHEDULE. An item with pending_registration falls
            // back to ADD_TO_SCHEDULE on the next line.
            scheduleAction = AvailableAction.REMOVE_FROM_SCHEDULE;

            // If the user is only pending registration for this session, the add action stays available.
            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus())) {
                scheduleAction = AvailableAction.ADD_TO_SCHEDULE;
            }
        }

        // "Pending" is derived from two sources: a button already disabled on the section, and a
        // pending registration status.
        boolean requestPending = false;

        // If we're awaiting a response the button needs to be disabled
        if (!relatedMainData.isScheduleButtonEnabled()) {
            // The schedule button is disabled as soon as bottomButtonClicked case 2 sends a
            // request. A rebuild before the response arrives therefore keeps treating the request
            // as pending.
            requestPending = true;
        }

        // If there is still a schedule item (not confirmed yet) and we just went through a
        // changeScheduleRegistrationRequest or an addItemRequest and are waiting for a response,
        // the button needs to be disabled.
        if (scheduleItem != null) {
            // Either pending status marks the request as pending. Example: a
            // pending_unregistration item gives action REMOVE_FROM_SCHEDULE with requestPending
            // true, so the button is drawn disabled.
            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus()) ||
                    ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(scheduleItem.getRegistrationStatus())) {

                requestPending = true;
            }
        }

        // The capacity status depends on whether the session is on the user's schedule, whether a
        // request is pending, the event's capacity-integration flag and the user. The receiver
        // later compares the stored value to 4 to detect a pending request completing.
        int capacityStatus = getDataModel().getCapacityStatus(
                scheduleAction == AvailableAction.REMOVE_FROM_SCHEDULE,
                requestPending,
                event.getSessionCapacityIntegrationEnabled(),
                User.getInstance());

        // If scheduling is not permitted, there is no schedule action the user can take.
        boolean schedulingPermitted = Session.isSchedulingEnabled(event.isSessionSchedulingEnabled(),
                capacityStatus);

        // Session.isSchedulingEnabled combines the event's scheduling flag with the capacity
        // status. When it refuses, any add or remove choice made above is replaced by
        // NO_AVAILABLE_ACTION.
        if (!schedulingPermitted) {
            scheduleAction = AvailableAction.NO_AVAILABLE_ACTION;
        }

        // The three values are written together, so the main-section binder draws action, enabled
        // state and capacity from one consistent computation.
        relatedMainData.setAvailableScheduleAction(scheduleAction);
        relatedMainData.setIsScheduleButtonEnabled(!requestPending);
        relatedMainData.setCapacityStatus(capacityStatus);
        // Always added first, so the main section occupies binder index 0 and the top row that
        // notifyItemChanged(0) refreshes.
        dataBinders.add(new SessionMainSectionDataBinder(adapter, this, relatedMainData));

        // Live Q&A
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            // Added with empty text. loadLiveQaState sets the real title only when the server
            // reports live Q&A as enabled.
            liveQASectionHeaderBinder = new SectionHeaderDataBinder(adapter, "");
            dataBinders.add(liveQASectionHeaderBinder);
            // Created without state. updateLiveQaState later supplies it from the server response.
            liveQaDataBinder = new LiveQADataBinder(adapter, getOid(), null);
            dataBinders.add(liveQaDataBinder);
        }

        // description
        if (descriptionData == null) {
            // Wraps the session description only when no wrapper was restored, so a restored
            // wrapper keeps its own state.
            descriptionData = new ExpandableText(getDataModel().getSessionDescription());
        }
        // Do not add the section if there is no description
        if (!TextUtils.isEmpty(descriptionData.getText())) {
            // TextUtils.isEmpty is true for both null and "", so either hides the description
            // header and text.
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_description_title)));
            dataBinders.add(new DescriptiveTextDataBinder(adapter, descriptionData));
        }

        // presenters
        if (relatedPresenters == null) {
            // Presenters are loaded together with their related items. An empty result hides the
            // section on the next lines.
            relatedPresenters = buildPresenters();
        }

        if (!relatedPresenters.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_presenters_title)));
            dataBinders.add(new PresenterDataBinder(adapter, relatedPresenters));
        }

        // Polls
        if (relatedTags == null) {
            // Tags are built here, long before the tag section near the end, because polls and
            // surveys are looked up by tag name.
            relatedTags = buildTags();
        }

        // Only tag names are passed on, and duplicate names collapse into one entry in the set.
        Set<String> tags = new HashSet<>(relatedTags.size());
        for(Tag tag : relatedTags) {
            tags.add(tag.getName());
        }

        if (relatedPolls == null) {
            // buildPolls returns an empty list when the event's POLL feature is off, which hides
            // the polls section and banner.
            relatedPolls = buildPolls(tags, event);
        }
        if (!relatedPolls.isEmpty()) {
            //There is code that requires a reference to this
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_live_polls_title));
            // This header instance is captured by the banner callback, which scrolls the list to
            // it.
            dataBinders.add(headerDataBinder);
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));

            // Falls back to "" when no event is selected, so the banner builder still receives a
            // string.
            String eventOid = event == null ? "" : event.getOid();
            // The polls banner uses type 0 and gets both the start and the end time. The survey
            // banner below uses type 1 and gets only the end time.
            final AlertBannerActions pollsBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .startDateTime(getDataModel().getStartDatetime())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(0)
                    .build();

            // The banner is added only when shouldDisplay() allows it; dismissing it goes through
            // pollsBanner.dismiss().
            if(pollsBanner.shouldDisplay()) {
                // Inserted at binder index 1, directly under the main section and above live Q&A.
                // If both banners are shown, the survey banner is inserted at index 1 later, which
                // pushes the poll banner to index 2, so the survey banner appears first.
                dataBinders.add(1, new AlertBannerDataBinder(adapter,
                        getString(com.pelnenix.bearing.R.string.session_detail_live_polls_call_to_action),
                        new AlertBannerCallback() {
                            @Override
                            public void onBannerClick() {
                                // Resolves the adapter position of the header's first item through
                                // the field adapter. This runs at tap time, after
                                // buildOtherObjects has assigned that field.
                                int dataBinderPosition = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                                // recyclerView is set by the time a banner can be tapped, because
                                // rows become visible only after onFinishFetchingAllRelatedObjects
                                // attaches the adapter.
                                recyclerView.smoothScrollToPosition(dataBinderPosition);
                                // Logs the tap as a poll alert action, together with this
                                // session's oid and table name.
                                AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL,
                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                        getOid(),
                                        getTableName());
                            }

                            @Override
                            public void onDismiss() {
                                // Dismisses the banner through its own actions before the
                                // dismissal is logged.
                                pollsBanner.dismiss();
                                AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL,
                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                        getOid(),
                                        getTableName());
                            }
                        }));
            }
        }

        // surveys
        if (relatedSurveys == null) {
            // Same pattern as polls, but gated on the SURVEY feature and limited to STANDARD
            // surveys.
            relatedSurveys = buildSurveys(tags, event);
        }
        if (!relatedSurveys.isEmpty()) {
            //There is code that requires a reference to this
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_surveys_title));
            // Captured by the survey banner callback below as its scroll target.
            dataBinders.add(headerDataBinder);
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));

            String eventOid = event == null ? "" : event.getOid();
            // Survey banner of type 1, built without a start time.
            final AlertBannerActions surveysBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(1)
                    .build();

            // Same display rule as the polls banner.
            if (surveysBanner.shouldDisplay()) {
                // Also inserted at index 1, which places it above a poll banner added earlier.
                dataBinders.add(1, new AlertBannerDataBinder(adapter,
                        getString(com.pelnenix.bearing.R.string.session_detail_surveys_call_to_action),
                        new AlertBannerCallback() {
                            @Override
                            public void onBannerClick() {
                                // Scrolls to the surveys header, resolved at tap time through the
                                // field adapter.
                                int dataBinderPosition = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                                recyclerView.smoothScrollToPosition(dataBinderPosition);
                                // Logged with the survey alert type instead of the poll type.
                                AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY,
                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                        getOid(),
                                        getTableName());
                            }

                            @Override
                            public void onDismiss() {
                                // Dismissed through its own actions, then logged as a survey
                                // dismissal.
                                surveysBanner.dismiss();
                                AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY,
                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                        getOid(),
                                        getTableName());
                            }
                        }));
            }
        }

        // subsessions
        if (relatedSubsessions == null) {
            // Subsessions are the SUBSESSION rows keyed by this session's oid.
            relatedSubsessions = buildSubsessions();
        }
        if (!relatedSubsessions.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_subsessions_title)));
            dataBinders.add(new SessionRowDataBinder(adapter, relatedSubsessions));
        }

        // photos
        if (relatedPhotos == null || !relatedPhotos.isPlannerPhotosLoaded()) {
            // Planner photos are loaded unless a restored model already holds them. User photos in
            // a restored model are kept, and fetchUserGeneratedPhotos decides whether to reuse
            // them.
            if (relatedPhotos == null) {
                relatedPhotos = new DetailPhotosModel();
            }
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        // Set on every build, so a model restored from the Bundle also calls back into this
        // fragment.
        relatedPhotos.setSessionDetailMainCallback(this);

        // The photo section should be displayed if there are planner-created photos _or_
        // if social sharing is enabled for the event and My Stuff is enabled.
        if (relatedPhotos.plannerPhotosCount() > 0 || (isSocialSharingEnabledForEvent() && (new OpenedEvent()).isMyStuffEnabled())) {
            // Example: with zero planner photos, social sharing on and My Stuff enabled, the
            // section still appears for user photos. With zero planner photos and sharing off, no
            // section is added and photoDataBinder stays null.
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_photos_title)));
            // Kept in a field so the loading spinner and photo updates can reach this binder
            // later.
            photoDataBinder = new SessionPhotoDataBinder(adapter, relatedPhotos, "activities", getOid(), getActivity());
            dataBinders.add(photoDataBinder);
        }

        // related activities
        if (relatedSessions == null) {
            // Related activities use the same row query as subsessions, with the RELATED type.
            relatedSessions = buildRelatedActivities();
        }
        if (!relatedSessions.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_related_sessions_title)));
            dataBinders.add(new SessionRowDataBinder(adapter, relatedSessions));
        }

        // documents
        List<Asset> documentAssets = buildDocuments();

        // Documents are not cached or saved in the Bundle, so they are queried again on every
        // build.
        if(!documentAssets.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(com.pelnenix.bearing.R.string.session_detail_documents_title)));
            dataBinders.add(new DocsDataBinder(adapter, documentAssets));
        }

        // tags
        if (relatedTags != null && !relatedTags.isEmpty()) {
            // Tags come last and have no section header. The base URL is a format string with a %s
            // slot for a tag oid.
            dataBinders.add(new TagDataBinder(adapter, relatedTags, getSessionTagBaseUrl(), getTableName(), localizationResIdHelper));
        }

        // Binders are added in one call, then the local adapter becomes the field that every other
        // method uses.
        adapter.addAllBinder(dataBinders);
        this.adapter = adapter;
    }

    /**
     * Init live Q&A state. We need to determine whether live Q&A is enabled for the session because
     * we don't really want to show live Q&A if it's not enabled.
     */
    private void loadLiveQaState() {
        // Only didFinishRequest does anything. A start or an error leaves the live Q&A header
        // empty.
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int status, HttpHeaders headers, Object result) {
                // Only a 200 status with a String body is parsed; any other response is ignored.
                if(status == 200 && result instanceof String) {
                    try {
                        // The response can arrive after the fragment is detached, when getString
                        // would fail. This check skips the update in that case.
                        if (isAdded()) {
                            // Parses the raw body into a JSONObject, which throws JSONException on
                            // malformed text.
                            JSONObject json = JSONObjectInstrumentation.init((String) result);
                            SessionLiveQAState liveQAState = new SessionLiveQAState(json);

                            // The binder is non-null only when the live_qa feature was on during
                            // buildOtherObjects. A disabled state leaves both rows untouched.
                            if (liveQaDataBinder != null && liveQAState.isEnabled()) {
                                liveQaDataBinder.updateLiveQaState(liveQAState);
                                liveQASectionHeaderBinder.setText(getString(com.pelnenix.bearing.R.string.session_detail_live_q_a_title));
                                // A full refresh, since both the header text and the Q&A rows
                                // change.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are logged and dropped, leaving the section without a
                        // title.
                        CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
                    } catch (IllegalStateException e) {
                        // IllegalStateException is what Fragment resource calls throw when the
                        // fragment is no longer attached, so it is logged as a warning, not an
                        // error.
                        CCLogger.warn(TAG, "loadLiveQaState", "Activity might be destroyed - " + e.getMessage());
                    }
                }
            }

            @Override
            public void didFinishWithError(HubError error) { }
        };

        // The request is asynchronous, and the result arrives through the callback above.
        CompassHttpClient.getInstance().get(getLiveQaStateUrl(), callback);
    }

    /**
     * Get the url for live Q&A state
     * @return The url for live Q&A state
     */
    private String getLiveQaStateUrl() {
        // The URL is the live Q&A state endpoint with the session oid appended as a path segment.
        CompassUriBuilder builder = new CompassUriBuilder(
                CompassUriBuilder.UrlType.V3_LIVE_QA_STATE);

        builder.appendPath(getOid());

        // The access token is appended only when one is stored locally, so signed-out users
        // request without it.
        if(!TextUtils.isEmpty(AuthenticationHelper.getLocalAccessToken())) {
            builder.appendAccessToken();
        }

        return builder.toString();
    }

    private String getSessionTagBaseUrl() {
        // Both gates must pass: the app-level flag and the event's own feature, with a selected
        // event. Example: the app flag on but the event lacking the feature falls through to the
        // multilevelList URL.
        Event event = Event.getSelectedEvent();
        if (event != null && ApplicationSettings.isFeatureEnabled("updated_schedule_format") &&
                            event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)) {
            return "nx://activities/?tag_oid=%s&queryPageSize=20";
        }

        return "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

    @Override
    protected String getDetailContentTitle() {
        // Null when no data model is loaded.
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Request code 100 is the one bottomButtonClicked case 4 uses for the camera
                // intent. A result carrying a content Uri is treated as a gallery pick and
                // converted to a file path; otherwise CameraHandler extracts the captured image.
                case 100:
                    if (getActivity() != null) {
                        // The share dialog is shown in onResume, because onActivityResult runs
                        // before the fragment resumes.
                        launchPhotoSharingDialog = true;

                        if (data != null && data.getData() != null) {
                            imagePath = Uri.parse(BitmapTransformer.getPathForGalleryImage(getActivity(), data.getData()));
                        } else {
                            imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
                        }
                    }
                    break;
                // Shows a short snackbar confirming that a live Q&A question was submitted, when a
                // view exists.
                case 555:
                    if(getView() != null) {
                        Snackbar.make(getView(), com.pelnenix.bearing.R.string.live_q_a_question_submitted, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                // Request code 9001 is the target code given to the reminder dialog in
                // bottomButtonClicked case 1.
                case 9001:
                    if (getView() != null) {
                        // A missing extra reads as false, so the reminder flag is cleared.
                        boolean reminderUpdated = data.getBooleanExtra("CREATED_OR_UPDATED", false);
                        if (relatedMainData != null) {
                            relatedMainData.setHasReminder(reminderUpdated);
                            if (adapter != null) {
                                // Only the main section row, which shows the reminder state, is
                                // refreshed.
                                adapter.notifyItemChanged(0);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is repeated on every start because onStop releases both listeners. The game
        // report below depends on gameState's flag and on the host being a GuideActivity.
        registerBroadcastReceiverAndContentObserver();
        // For game: player added on view session detail
        if (gameState.shouldRegisterPlayerAction() && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (launchPhotoSharingDialog) {
            // The flag is cleared before showing, so a later resume does not reopen the dialog.
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath);
        }
    }

    private void showPhotoShareDialog(Uri imagePath) {
        // Describes the photo as a PHOTO share tied to this session's table and oid, then hands it
        // to the superclass share dialog.
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(getTableName());
        sharedItem.setEntityOid(getOid());
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(imagePath);
        showShareDialog(sharedItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops broadcast and content updates while the fragment is not visible.
        unregisterBroadcastReceiverAndContentObserver();

        if (photosFetcher != null) {
            // Detaches this fragment from the latest fetcher, so its results are no longer routed
            // here after stopping.
            photosFetcher.removeWatcher(this);
        }
    }

    /**
     * Gathers the header data from the model plus two lookups. A missing track gives null name and
     * colour, and a missing parent session gives a null parent name while its oid is still passed
     * through.
     */
    private SessionDetailMainSection buildMainSection() {
        Asset image = getDataModel().imageMainAsset();
        Track track = Track.findFirstByOid(Track.class, getDataModel().getTrackOid());
        Session parentSession = SyncObject.findFirstByOid(Session.class, getDataModel().getParentSessionOid());
        return new SessionDetailMainSection.Builder()
                .oid(getDataModel().getOid())
                .tableName("activities")
                .sessionName(getDataModel().getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(getDataModel().getStartDatetime(),
                                                                   getDataModel().getEndDatetime(),
                                                                   Event.getSelectedEventTimeZone(), true))
                .imageUrl(image != null ? image.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid())
                .parentName(parentSession != null ? parentSession.getName() : null)
                .parentOid(getDataModel().getParentSessionOid())
                .trackName(track != null ? track.getName() : null)
                .trackColor(track != null ? track.getColor() : null)
                .codeName(getDataModel().getSessionCode())
                .iconName(getDataModel().getIconName())
                .isSubsession(Session.isSubsession(getDataModel()))
                .hasSubsessions(Session.hasSubsessions(getDataModel()))
                .hasReminder(Reminder.reminderExistsFor(getDataModel()))
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .build();
    }

    /**
     * Presenters for this session, loaded with their related items.
     */
    private List<Presenter> buildPresenters() {
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    /**
     * Returns an immutable empty list when the event's POLL feature is off; otherwise only POLLING
     * surveys that match the session or its tag names.
     */
    private List<Survey> buildPolls(Set<String> relatedTags, Event selectedEvent) {
        return !selectedEvent.featureEnabled(Event.Feature.POLL) ? Collections.<Survey>emptyList() :
                Survey.getRelatedSurveys(getDataModel(), relatedTags, Survey.SurveyType.POLLING);
    }

    /**
     * Same as buildPolls, but gated on the SURVEY feature and returning STANDARD surveys.
     */
    private List<Survey> buildSurveys(Set<String> relatedTags, Event selectedEvent) {
        return !selectedEvent.featureEnabled(Event.Feature.SURVEY) ? Collections.<Survey>emptyList() :
                Survey.getRelatedSurveys(getDataModel(), relatedTags, Survey.SurveyType.STANDARD);
    }

    private List<SessionRow> buildSubsessions() {
        // SUBSESSION rows whose parent is this session.
        return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    private List<SessionRow> buildRelatedActivities() {
        // RELATED rows for this session.
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        // Planner-created photos are the model's detail image assets.
        return getDataModel().imageDetailAssets();
    }

    /**
     * Filters the model's document assets down to those whose type equals "DOCUMENT" exactly, a
     * case-sensitive match; anything else is dropped.
     */
    private List<Asset> buildDocuments() {
        List<Asset> documentAssets = new ArrayList<>();

        for(Asset asset : getDataModel().documentAssets()) {
            if("DOCUMENT".equals(asset.getAssetType())) {
                documentAssets.add(asset);
            }
        }

        return documentAssets;
    }

    private List<Tag> buildTags() {
        // Sorts tags by name ascending, ignoring case through SQLite's NOCASE collation.
        String orderBy = "name COLLATE NOCASE ASC";
        return Tag.getRelatedTagsForEntity("activities", getDataModel().getOid(), orderBy);
    }

    private void registerBroadcastReceiverAndContentObserver() {
        // register broadcast receiver
        IntentFilter broadcastFilter = new IntentFilter();
        // Six actions are handled. A broadcast is delivered only while registered, between onStart
        // and onStop.
        broadcastFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        broadcastFilter.addAction("com.pelnenix.messagingChange");
        broadcastFilter.addAction("com.pelnenix.userUpdated");
        broadcastFilter.addAction("com.pelnenix.userChanged");
        broadcastFilter.addAction("com.pelnenix.photo.shareFinished");
        broadcastFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        // A new receiver is created on each call and replaces the field, which onStop unregisters
        // and clears.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Event can be nullable
                Event selectedEvent = Event.getSelectedEvent();

                // Each action group does its own refresh work; unmatched actions do nothing.
                switch (intent.getAction()) {
                    // These three actions only require redrawing every row from the current data.
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                    case "com.pelnenix.userUpdated":
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case "com.pelnenix.userChanged":
                        // The event is read again here, although it was already read at the top of
                        // onReceive.
                        selectedEvent = Event.getSelectedEvent();

                        // Resetting the one-time "photosDialog" preference lets the offline photo
                        // warning in fetchUserGeneratedPhotos appear again for the new user.
                        if (selectedEvent != null) {
                            // Clear the photos dialog flag for the new user, so they can
                            // see the dialog again.
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                                selectedEvent.getOid(), "photosDialog", false);
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // A finished photo share forces a fresh download, bypassing the cached user
                    // photos, so the new upload shows.
                    case "com.pelnenix.photo.shareFinished":
                        // If the user just uploaded a photo for this session,
                        // update the recycler view by downloading the photos again.
                        fetchUserGeneratedPhotos(true);
                        break;

                    case "com.pelnenix.schedule.scheduleItemsChanged":
                        // The extras say what kind of schedule change happened and which session
                        // oid it concerns.
                        String changeType = intent.getStringExtra("changeType");
                        String changedOid = intent.getStringExtra("changedOid");
                        boolean wasPending = false;
                        boolean changeApplicable = false;

                        // Null when no data model is loaded, so no oid can match.
                        String thisSessionOid = getDataModel() != null ? getDataModel().getOid() : null;

                        // Only broadcasts about this session change the main section; all others
                        // fall through to the break.
                        if (changedOid.equals(thisSessionOid)) {
                            changeApplicable = true;
                        }

                        if (changeApplicable) {
                            switch (changeType) {

                                // Example: "sessionsAdded" for a session whose state is not "full"
                                // switches the button to remove. For a full session the action is
                                // left unchanged.
                                case "sessionsAdded":
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        // The session was added to the schedule so the user may now only remove this session.
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.REMOVE_FROM_SCHEDULE);
                                    }

                                    break;
                                case "sessionsRemoved":
                                    // The reverse of the added case: removal makes adding
                                    // available again, unless the session is full.
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        // The session was removed from the schedule so the user may now only add this session.
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.ADD_TO_SCHEDULE);
                                    }

                                    break;
                                // A pending response keeps the current action but marks the
                                // request as in progress.
                                case "sessionsPending":
                                    wasPending = true;
                                    break;
                                case "sessionsFull":
                                    // The session was not able to be added to the schedule planner because it is full.
                                    relatedMainData.setAvailableScheduleAction(AvailableAction.NO_AVAILABLE_ACTION);
                                    // Marks the model itself full, so later added or removed
                                    // broadcasts leave NO_AVAILABLE_ACTION in place.
                                    getDataModel().setSessionState("full");
                                    break;
                            }

                            // Evaluated before setCapacityStatus overwrites the old value.
                            // Example: the stored status is 4 and a "sessionsAdded" broadcast
                            // arrives; the result is true, so the refresh below is delayed.
                            boolean wasPendingAndNowCompleted = (relatedMainData.getCapacityStatus() == 4 && !wasPending);
                            // The button is re-enabled for every change type except
                            // "sessionsPending".
                            relatedMainData.setIsScheduleButtonEnabled(!wasPending);

                            // Part of the capacity status is based on what the user has already scheduled,
                            // so it needs to be reevaluated after the schedule changed.
                            boolean sessionCapacityIntegrationEnabled = false;
                            // A null event leaves capacity integration off in the recalculation.
                            if (selectedEvent != null){
                                sessionCapacityIntegrationEnabled = selectedEvent.getSessionCapacityIntegrationEnabled();
                            }

                            // Recomputed with the action chosen by the switch above, because the
                            // capacity status depends on what the user has already scheduled.
                            int capacityStatus = getDataModel().getCapacityStatus(
                                    relatedMainData.getAvailableScheduleAction() == AvailableAction.REMOVE_FROM_SCHEDULE,
                                    wasPending,
                                    sessionCapacityIntegrationEnabled,
                                    User.getInstance());
                            relatedMainData.setCapacityStatus(capacityStatus);

                            // A completed pending request gets a delayed refresh; every other case
                            // refreshes immediately.
                            if (wasPendingAndNowCompleted) {
                                // Give the transition from "the request is pending" -> "click success!"
                                // a short delay to let the button relax before bouncing again.
                                Handler handler = new Handler();

                                // The no-argument Handler binds to the current thread's Looper.
                                // LocalBroadcastManager delivers on the main thread, so the
                                // delayed refresh also runs there, 700 ms later.
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.notifyItemChanged(0);
                                    }

                                }, 700);

                            } else {
                                // Immediate refresh of the main section row only.
                                adapter.notifyItemChanged(0);
                            }
                        }

                        break;
                }

            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager reach it.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, broadcastFilter);

        // register content observer
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Built on a main-looper Handler, so onChange runs on the main thread where touching
            // the adapter is allowed.
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument variant forwards to the Uri variant, so both callback forms
                // lead to the same refresh.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {

                // Any change under the observed URI triggers a full list refresh.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // Observation needs a selected event and a non-empty event URI; otherwise no observer is
        // registered.
        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent != null && contentObserver != null) {
            Uri eventUri = AppContentProvider.getEventUri(selectedEvent);
            if (eventUri != null && !TextUtils.isEmpty(eventUri.toString())) {
                // notifyForDescendants is false, so only changes reported for exactly this URI
                // trigger onChange.
                getActivity().getContentResolver().registerContentObserver(eventUri, false, contentObserver);
            }
        }
    }

    private void unregisterBroadcastReceiverAndContentObserver() {
        // unregister broadcast receiver
        if (broadcastReceiver != null){
            // Clearing the field after unregistering makes a repeated call skip the receiver.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        
        // unregister content observer
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        // Created once and then reused, so every caller gets the same listener instance.
        if(photoSharingListener == null) {
            photoSharingListener = new SocialSharingListener() {
                @Override
                public void onPhotoShareStarted() {
                    if(getActivity() != null) {
                        // runOnUiThread runs the work at once if already on the UI thread,
                        // otherwise it posts it, so the binder is always updated on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (photoDataBinder != null) {
                                    photoDataBinder.setLoading(true);
                                }
                            }
                        });
                    }
                }
            };
        }

        return photoSharingListener;
    }

    private void fetchUserGeneratedPhotos(boolean forceFetch) {
        // Three branches. Cached user photos are reused unless forceFetch is set; otherwise an
        // offline device gets at most a one-time warning; otherwise photos are fetched or the
        // planner photos alone are shown.
        if(!forceFetch && relatedPhotos.isUserPhotosLoaded()) {
            populatePhotos();
        } else if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // If we don't have any planner photos, fail silently. Otherwise, just let them know
            // we couldn't fetch their stuff.
            Event event = Event.getSelectedEvent();
            // The warning appears only when planner photos exist, an activity and event are
            // present, and the per-event "photosDialog" preference is still false. That preference
            // is reset by the user-changed broadcast and by a successful download.
            if (relatedPhotos.plannerPhotosCount() > 0 && getActivity() != null && event != null &&
                ! PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(event.getOid(), "photosDialog")) {
                SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(),
                        com.pelnenix.bearing.R.string.universal_connection_failure,
                        com.pelnenix.bearing.R.string.detail_user_photo_fetching_error_message,
                        com.pelnenix.bearing.R.string.universal_ok);

                // Marks the warning as shown, so the next offline attempt for this event stays
                // silent.
                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                    event.getOid(), "photosDialog", true);
            }
        } else {
            if(photoDataBinder != null) {
                // Shows the spinner before either path below; populatePhotos turns it off again.
                photoDataBinder.setLoading(true);
            }

            // User photos are fetched only for signed-in users with social sharing on. Otherwise
            // the section shows planner photos only.
            if(AuthenticationHelper.isAuthenticated() && isSocialSharingEnabledForEvent()) {
                // Old user photos are cleared first, so the download replaces the list instead of
                // adding to it.
                relatedPhotos.clearUserCreatedPhotos();
                // A new fetcher is created per request and becomes the one onStop detaches from.
                photosFetcher = new SessionUserPhotosFetcher();
                photosFetcher.addWatcher(this);
                photosFetcher.fetchPhotosFor(getOid());
            } else {
                populatePhotos();
            }
        }
    }

    @Override
    protected String getTableName() {
        // "activities" is the same literal used in buildMainSection, buildTags and the photo
        // binder. Bookmarks, analytics and sharing key on it.
        return "activities";
    }

    @Override
    Class getDataModelClass() {
        // Tells the base class to load the data model as a Session.
        return Session.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null without an activity, "" with an activity but no model, and otherwise the
        // session name, which is also set as the activity title.
        String title = null;
        if(getActivity() != null) {
            title = "";
            if (getDataModel() != null) {
                title = getDataModel().getName();
            }

            getActivity().setTitle(title);
        }

        return title;
    }

    @Override
    public void bottomButtonClicked(int buttonType) {
        // Button types handled here: 0 opens notes, 1 opens the reminder dialog, 2 sends a
        // schedule request, 3 toggles the bookmark, and 4 opens the camera. Any other value does
        // nothing.
        switch (buttonType) {

            case 0:
                // The notes editor opens only when actionRedirected returns false for the NOTE
                // action.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                SessionDetailReminderDialogFrag frag = new SessionDetailReminderDialogFrag();
                // Target request code 9001 routes the dialog's result to onActivityResult, which
                // updates the reminder flag.
                frag.setTargetFragment(this, 9001);
                frag.setRemindable(getDataModel());
                frag.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
                break;
            case 2:
                if(getDataModel() != null) {
                    // The button is disabled at once, and re-enabled by the scheduleItemsChanged
                    // broadcast unless that reports a pending state. buildOtherObjects also reads
                    // a disabled button as a pending request.
                    relatedMainData.setIsScheduleButtonEnabled(false);

                    // The game action is reported only when adding, not when removing.
                    if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE &&
                        getActivity() instanceof GuideActivity) {
                        // For game: player added a session
                        ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
                    }

                    // The stored action decides the direction: ADD_TO_SCHEDULE means add; anything
                    // else, including NO_AVAILABLE_ACTION, means not adding.
                    boolean isAddingToSchedulePlanner = relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE;
                    Event event = Event.getSelectedEvent();

                    // With no selected event, no scheduling request is sent.
                    if (event != null) {
                        // The "session_capacity" flag chooses between the capacity-aware handler
                        // and the legacy handler. Both receive the same arguments and the
                        // detail-screen context.
                        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                            SessionRequirements.handleSessionSchedulingRequest(
                                    event.getOid(),
                                    getDataModel(),
                                    isAddingToSchedulePlanner,
                                    TrackedParameterContext.ACTION_CONTEXT_DETAIL);

                        } else {
                            SessionRequirements.handleSessionSchedulingRequestLegacy(
                                    event.getOid(),
                                    getDataModel(),
                                    isAddingToSchedulePlanner,
                                    TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                        }

                    }
                }

                break;
            case 3:
                // A signed-out user without the "loginToSyncBookmarks" setting is offered a login
                // dialog of type 0. If they skip it, onOptionalLoginIgnored toggles the bookmark
                // anyway.
                if(!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }

                break;
            case 4:
                // The metric is logged before the redirect check, so it is recorded even when the
                // camera does not open.
                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, getTableName(), getOid());

                if (!actionRedirected(SyncableAction.PHOTO)) {
                    CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                        @Override
                        public void onIntentResolved(Intent intent) {
                            if (intent != null) {
                                // Request code 100 is what onActivityResult matches to store the
                                // image and queue the share dialog. A null intent opens nothing.
                                startActivityForResult(intent, 100);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        // The dialog type is read from the dialog's arguments. Bundle.getInt returns 0 for a
        // missing key, which maps to the bookmark case.
        Bundle bundle = dialog.getArguments();

        if(bundle != null) {
            int dialogType = bundle.getInt("optionalLoginDialogType");

            switch (dialogType) {

                // Type 0 is the type bottomButtonClicked case 3 passes to showLoginOptionDialog;
                // every other type is ignored.
                case 0:
                    handleToggleBookmark();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleToggleBookmark() {
        if(relatedMainData != null) {
            // Optimistic toggle: the row flips before the async save finishes. Example: a
            // bookmarked session gives a pending value of false, which sends a removal and redraws
            // the row as unbookmarked.
            boolean isPendingBookmark = !relatedMainData.isBookmarked();
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isPendingBookmark);
            relatedMainData.setIsBookmarked(isPendingBookmark);
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void photosFinishedDownloading(List<Asset> photos) {
        // A successful download resets the one-time offline warning, so a later offline attempt
        // for this event can warn again.
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                selectedEvent.getOid(), "photosDialog", false);
        }

        // The model is normally created by buildOtherObjects. Here it is created and wired to the
        // callback if it is missing.
        if(relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }

        // Replaces the user photos with the downloaded ones, then pushes the model to the binder.
        relatedPhotos.setUserCreatedPhotos(photos);
        populatePhotos();
    }

    @Override
    public void photosFinishedDownloadingWithError(String error) {
        // The error is logged, and the section falls back to planner photos with no user photos.
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", error);
        if(relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        } else {
            // An existing model gets an empty user list; a newly created model simply starts
            // empty.
            relatedPhotos.setUserCreatedPhotos(Collections.<Asset>emptyList());
        }
        populatePhotos();
    }

    private void populatePhotos() {
        // Does nothing when the photo section is hidden. Otherwise the spinner is stopped and the
        // binder receives the current model.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(relatedPhotos);
        }
    }
}
