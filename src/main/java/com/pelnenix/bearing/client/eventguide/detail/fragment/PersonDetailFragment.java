/*
 * Shows one person's detail screen as a vertical list of sections, each drawn by its own data
 * binder. buildOtherObjects builds the binders from the data model and keeps each section's data
 * in fields. onSaveInstanceState and onCreate carry those fields across recreation, so the lists
 * are not queried again. onFinishFetchingAllRelatedObjects needs the adapter built by
 * buildOtherObjects: it attaches that adapter, restores the scroll position captured in onPause
 * and hides the progress bar. The bottom buttons open notes or toggle the bookmark, and a bookmark
 * toggle may first pass through an optional login dialog.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * @see com.pelnenix.bearing.client.eventguide.detail.fragment.ShareableDetailFragment
 */
public class PersonDetailFragment extends ShareableDetailFragment<Person> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    /**
     * Created in onCreate and used by toggleBookmark to store the new bookmark state
     * asynchronously.
     */
    private BookmarkHelper bookmarkHelper;
    /**
     * Stays null until buildOtherObjects runs with a non-null data model; toggleBookmark refreshes
     * its first row.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Only assigned in onFinishFetchingAllRelatedObjects, and only when the fragment has a view,
     * so onPause must check it for null.
     */
    private RecyclerView recyclerView;
    /**
     * Layout manager state captured in onPause and written into the saved bundle; while it is null
     * the list opens at its default position.
     */
    private Parcelable listState;

    /**
     * Local cache to prevent excessive reads from database
     */
    private PersonDetailMainSection relatedMainData;
    private ExpandableText bioData;
    private DetailPhotosModel relatedPhotos;
    /**
     * For every cached list, null means "not loaded yet" and an empty list means "loaded, nothing
     * to show". A null list is saved as a null array and stays null after restore, so
     * buildOtherObjects queries it again.
     */
    private List<SessionRow> presentingAtSessions;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<ContactInfoRow> contactInfo;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only non-null on recreation; every key read here must match the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("person_main_data");
            bioData = savedInstanceState.getParcelable("person_bio_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");

            // Arrays come back untyped as Parcelable[], so restoreObjectFromParcelableArray turns
            // them into typed lists; a missing array leaves the field null and the section is
            // rebuilt.
            Parcelable[] presentingAtSessionsParcels = savedInstanceState.getParcelableArray("presenting_at");
            if (presentingAtSessionsParcels != null) {
                presentingAtSessions = SyncObject.restoreObjectFromParcelableArray(presentingAtSessionsParcels, SessionRow.class);
            }

            Parcelable[] relatedPollParcels = savedInstanceState.getParcelableArray("polls");
            if (relatedPollParcels != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(relatedPollParcels, Survey.class);
            }

            Parcelable[] relatedSurveyParcels = savedInstanceState.getParcelableArray("surveys");
            if (relatedSurveyParcels != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(relatedSurveyParcels, Survey.class);
            }

            Parcelable[] contactInfoParcels = savedInstanceState.getParcelableArray("contact_info");
            if (contactInfoParcels != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(contactInfoParcels, ContactInfoRow.class);
            }

            Parcelable[] docListParcels = savedInstanceState.getParcelableArray("person_docs");
            if (docListParcels != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(docListParcels, Asset.class);
            }

            Parcelable[] tagsParcels = savedInstanceState.getParcelableArray("person_tags");
            if (tagsParcels != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagsParcels, Tag.class);
            }
        }

        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Runs after onPause has updated listState, so the scroll position saved here is the one
        // captured when the screen last paused.
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("person_main_data", relatedMainData);
        outState.putParcelable("person_bio_data", bioData);
        outState.putParcelable("related_photos", relatedPhotos);

        // A typed array sized to the list is needed for putParcelableArray; a null list is stored
        // as null so onCreate leaves the field unset.
        SessionRow[] presentingAtSessionsArray = presentingAtSessions != null ? presentingAtSessions.toArray(new SessionRow[presentingAtSessions.size()]) : null;
        outState.putParcelableArray("presenting_at", presentingAtSessionsArray);

        Survey[] polls = relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null;
        outState.putParcelableArray("polls", polls);

        Survey[] surveys = relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null;
        outState.putParcelableArray("surveys", surveys);

        ContactInfoRow[] contactInfoArray = contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null;
        outState.putParcelableArray("contact_info", contactInfoArray);

        Asset[] docArray = relatedDocs != null ? relatedDocs.toArray(new Asset[relatedDocs.size()]) : null;
        outState.putParcelableArray("person_docs", docArray);

        Tag[] tagArray = relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null;
        outState.putParcelableArray("person_tags", tagArray);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(recyclerView != null) {
            // getLayoutManager cannot be null here, because recyclerView is only assigned where a
            // LinearLayoutManager is set on it.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Register the game action.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The speaker-view action is registered only when the host is a GuideActivity; any other
        // host skips it.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SPEAKER_DETAIL);
        }
    }

    @Override
    public void bottomButtonClicked(int buttonType) {

        // 0 is the notes button and 1 the bookmark button; any other value does nothing.
        switch (buttonType) {

            case 0:
                // The notes editor opens only when actionRedirected reports false for the NOTE
                // action.
                if(!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;

            case 1:
                // The login prompt appears only for unauthenticated users when the
                // "loginToSyncBookmarks" setting reports disabled. The 0 passed here matches case
                // 0 in onOptionalLoginIgnored, which completes the toggle if the prompt is
                // dismissed.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    toggleBookmark();
                }
                break;
        }
    }

    /**
     * Flips the cached flag: true becomes false, which is sent to the async helper and written
     * back to the model before any store result. Row 0 is refreshed because the main-section
     * binder is always added first. Nothing happens if the main data has not been built or
     * restored.
     */
    private void toggleBookmark() {
        if (relatedMainData != null) {
            boolean bookmark = !relatedMainData.isBookmarked();
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), bookmark);
            relatedMainData.setIsBookmarked(bookmark);

            // Notify main model
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    protected String getTableName() {
        // Table key used for bookmarks, note lookup, tag lookup and the tag link binder.
        return "people";
    }

    @Override
    Class getDataModelClass() {
        return Person.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null when detached from an activity, and an empty title when attached but the
        // data model is missing.
        String title = null;

        if (getActivity() != null) {
            title = getDataModel() != null ? getDataModel().displayName() : "";
            getActivity().setTitle(title);
        }
        return title;
    }


    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {

        // Check for the dialog type that was ignored to perform additional required actions.
        Bundle args = dialog.getArguments();

        // Bundle.getInt returns 0 for a missing key, so a dialog without a stored type also falls
        // into case 0 and toggles the bookmark.
        if(args != null) {
            int type = args.getInt("optionalLoginDialogType");

            switch (type) {

                case 0:
                    toggleBookmark();
                    break;
            }
        }
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        return null;
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // The superclass runs first; without a data model the method returns early and adapter
        // keeps its previous value.
        super.buildOtherObjects(savedInstanceState);

        if (getDataModel() == null) {
            return;
        }

        // The order in which binders are added here is the order in which sections appear on
        // screen.
        final List<RecyclerViewDataBinder> adapterAddition = new ArrayList<>();

        final RecyclerViewListBindAdapter personDetailAdapter = new RecyclerViewListBindAdapter();

        // Lowercasing with Locale.US gives "person" whatever the device locale, avoiding
        // locale-specific case rules such as the Turkish dotless i.
        LocalizationResIdHelper resIdHelper = new LocalizationResIdHelper(Person.class.getSimpleName().toLowerCase(Locale.US));

        // Restored main data is reused; it is built from the database only when nothing was
        // restored.
        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }

        // Set on every build, restored data included, so the main section calls back into this
        // fragment.
        relatedMainData.setDetailMainCallback(this);

        // The note flag is rechecked against the store on each build and overrides the cached
        // value, so a note added elsewhere is reflected.
        if (CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null) {
            relatedMainData.setHasNote(true);
        } else {
            relatedMainData.setHasNote(false);
        }

        adapterAddition.add(new PersonMainSectionDataBinder(personDetailAdapter, relatedMainData));


        // TextUtils.isEmpty treats null as empty, so the social row appears only if at least one
        // of the three URLs has text.
        if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) || !TextUtils.isEmpty(getDataModel().getFacebookUrl()) || !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
            adapterAddition.add(new SocialNetworkDataBinder(personDetailAdapter, getDataModel()));
        }

        // Wrapped once, so the same ExpandableText object is the one saved and restored.
        if(bioData == null) {
            bioData = new ExpandableText(getDataModel().getBio());
        }

        // The header and the text are added together, and both are skipped for a null or empty
        // bio.
        if(!TextUtils.isEmpty(bioData.getText())) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_bio_title)));
            adapterAddition.add(new DescriptiveTextDataBinder(personDetailAdapter, bioData));
        }

        if(relatedTags == null) {
            relatedTags = buildTags();
        }

        // Tag names feed the poll and survey matching; duplicate names collapse into one entry.
        final Set<String> tags = new HashSet<>(relatedTags.size());
        for (final Tag tag : relatedTags) {
            tags.add(tag.getName());
        }

        // The active event supplies the feature switches that buildPolls and buildSurveys check.
        Event event = ActiveEventHelper.getActiveEvent(this);
        if(relatedPolls == null) {
            relatedPolls = buildPolls(tags, event);
        }

        // Each optional section follows the same pattern: a header binder, then its content
        // binder, and both are skipped when the list is empty.
        if (!relatedPolls.isEmpty()) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_live_polls_title)));
            adapterAddition.add(new SurveyPollDataBinder(personDetailAdapter, relatedPolls, getDataModel()));
        }

        if(relatedSurveys == null) {
            relatedSurveys = buildSurveys(tags, event);
        }

        if (!relatedSurveys.isEmpty()) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_surveys_title)));
            adapterAddition.add(new SurveyPollDataBinder(personDetailAdapter, relatedSurveys, getDataModel()));
        }

        if(presentingAtSessions == null) {
            presentingAtSessions = buildPresentingAtSessions();
        }

        if (!presentingAtSessions.isEmpty()) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_presenting_at_title)));
            adapterAddition.add(new SessionRowDataBinder(personDetailAdapter, presentingAtSessions));
        }

        if(contactInfo == null) {
            // Contact rows are derived from the person's fields, with labels resolved through the
            // "person" resource helper.
            contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), resIdHelper);
        }


        // Contact Info Section
        if (!contactInfo.isEmpty()) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_contact_info_title)));
            adapterAddition.add(new ContactInfoRowDataBinder(personDetailAdapter, contactInfo));
        }

        // Photos
        if(relatedPhotos == null) {
            // A new photos model is filled only with the person's detail image assets; the section
            // appears only when at least one such photo exists.
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }

        if (relatedPhotos.plannerPhotosCount() > 0) {

            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_photos_title)));
            adapterAddition.add(new PhotoDataBinder(personDetailAdapter, relatedPhotos, "people", getOid(), getActivity()));
        }

        // Documents Section
        List<Asset> docsList = buildDocuments();
        if(!docsList.isEmpty()) {
            adapterAddition.add(new SectionHeaderDataBinder(personDetailAdapter, getString(com.pelnenix.bearing.R.string.person_detail_documents_title)));
            adapterAddition.add(new DocsDataBinder(personDetailAdapter, docsList));
        }

        // The tag row has no header binder; its link template leaves a %s slot for a tag oid and
        // asks for pages of 20.
        if(relatedTags != null && !relatedTags.isEmpty()) {
            adapterAddition.add(new TagDataBinder(personDetailAdapter, relatedTags,
                    "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20",
                    getTableName(), resIdHelper));
        }

        // The field is assigned only after every binder is added, so adapter never refers to a
        // half-filled list.
        personDetailAdapter.addAllBinder(adapterAddition);
        adapter = personDetailAdapter;
    }

    /**
     * hasNote starts false and is replaced by the store check in buildOtherObjects. The image URL
     * is null when the person has no main image asset, and the bookmark state is read from the
     * store.
     */
    private PersonDetailMainSection buildMainSection() {
        Asset mainAsset = getDataModel().imageMainAsset();
        return new PersonDetailMainSection.Builder()
        .name(getDataModel().displayName())
        .jobTitle(getDataModel().getTitle())
        .organization(getDataModel().getOrganization())
        .imageUrl(mainAsset != null ? mainAsset.getAssetUrl() : null)
        .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
        .hasNote(false)
        .build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        final View view = getView();

        if (view != null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);

            // Turn off change animations for item updates
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            // Change animations are turned off so that refreshing row 0 after a bookmark toggle
            // redraws it in place.
            if(itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            // The layout manager must be set before its saved state can be restored at the end of
            // this block.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

            if (listState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }

            // The progress bar is hidden only when the fragment has a view; otherwise it is left
            // untouched.
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.view_detail_main_progressbar);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Build the polls related to the person.
     *
     * @return the related polls, or an empty list when polls are disabled for the event
     */
    private List<Survey> buildPolls(Set<String> tags, Event event) {
        // Returns an immutable empty list rather than null, so the isEmpty check in
        // buildOtherObjects still works when polls are switched off.
        return !event.featureEnabled(Event.Feature.POLL) ?
                Collections.<Survey>emptyList() :
                Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
    }

    /**
     * Build the surveys related to the person.
     *
     * @return the related surveys, or an empty list when surveys are disabled for the event
     */
    private List<Survey> buildSurveys(Set<String> tags, Event event) {
        return !event.featureEnabled(Event.Feature.SURVEY) ?
                Collections.<Survey>emptyList() :
                Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
    }

    /**
     * Build a list with all the session the person is presenting
     */
    private List<SessionRow> buildPresentingAtSessions() {
        // Looks up sessions of the PRESENTING type linked to this person's oid.
        return SessionRow.getSessions(SessionRow.SessionType.PRESENTING, getDataModel().getOid());
    }

    /**
     * Build document assets if any
     */
    private List<Asset> buildDocuments() {
        List<Asset> documents = new ArrayList<Asset>();

        for (Asset a : getDataModel().documentAssets()) {
            // Comparing from the constant side means an asset with a null type is skipped instead
            // of throwing.
            if ("DOCUMENT".equals(a.getAssetType())) {
                documents.add(a);
            }
        }

        return documents;
    }

    /**
     * Build the list of person photos.
     *
     * @return the list of photos from the retrieved Person.
     */
    private List<Asset> buildPlannerCreatedPhotos() {
        return (getDataModel().imageDetailAssets());
    }


    /**
     * Returns this person's tags sorted by name
     */
    private List<Tag> buildTags() {
        // SQLite's NOCASE collation sorts regardless of case, so "alpha" comes before "Beta",
        // whereas plain binary order would put "Beta" first.
        String orderBy = "name COLLATE NOCASE ASC";
        return Tag.getRelatedTagsForEntity(getTableName(), getOid(), orderBy);
    }

    @Override
    protected String getDetailContentTitle() {
        // Returns null instead of a title when no data model is loaded.
        return getDataModel() != null ? getDataModel().displayName() : null;
    }

}
