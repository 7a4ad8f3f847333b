/*
 * Shows one organization as a single RecyclerView list of sections: main header, social links,
 * description, polls, surveys, contact info, photos, documents and tags. onCreate restores the
 * section data saved in the Bundle. buildOtherObjects computes only the sections still null and
 * turns them into binders for one adapter. onFinishFetchingAllRelatedObjects attaches that adapter
 * to the view, restores the scroll position and hides the progress bar. The bottom buttons open
 * notes or toggle the bookmark, and bookmark changes repaint the main row in place, so the adapter
 * must be built before any toggle.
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
import com.pelnenix.bearing.client.eventguide.detail.adapter.OrganizationMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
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
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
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

public class OrganizationDetailFragment extends ShareableDetailFragment<Organization> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

	// Fields //
    private BookmarkHelper bookmarkHelper;
    /**
     * Created only in buildOtherObjects and stays null when there is no data model; toggleBookmark
     * calls notifyItemChanged(0) on it without a null check.
     */
    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;
	// Data
    private Parcelable listState;
    /**
     * Also holds the bookmark flag that handleToggleBookmark reads to decide the next state.
     */
    private OrganizationDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private List<ContactInfoRow> contactInfo;
    // Needed for restoring from bundle
    private DetailPhotosModel relatedPhotos;
    private List<Tag> relatedTags;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        bookmarkHelper = new BookmarkHelper();
        // On a first launch nothing is restored, so every field stays null and buildOtherObjects
        // builds all sections fresh.
        if( savedInstanceState != null ) {
            listState = savedInstanceState.getParcelable( "recycler_layout_position" );
            relatedMainData = savedInstanceState.getParcelable( "organization_main_data" );
            descriptionData = savedInstanceState.getParcelable( "description_data" );
            relatedPhotos = savedInstanceState.getParcelable( "allRelatedPhotos" );

            // onSaveInstanceState writes a null array for a list that was never built, so a null
            // here leaves the field null and triggers a rebuild later.
            final Parcelable tagsParc[] = savedInstanceState.getParcelableArray( "organization_tags" );
            if( tagsParc != null ) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray( tagsParc, Tag.class );
            }
            final Parcelable pollsParc[] = savedInstanceState.getParcelableArray( "polls" );
            if( pollsParc != null ) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray( pollsParc, Survey.class );
            }
            final Parcelable surveysParc[] = savedInstanceState.getParcelableArray( "surveys" );
            if( surveysParc != null ) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray( surveysParc, Survey.class );
            }
            final Parcelable ciParcelable[] = savedInstanceState.getParcelableArray( "contact_info" );
            if( ciParcelable != null ) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray( ciParcelable, ContactInfoRow.class );
            }
        }
	}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate( R.layout.view_detail_main_list, container, false );
    }

	@Override
	protected void buildOtherObjects( Bundle savedInstanceState ) {
		super.buildOtherObjects( savedInstanceState );
        // Without a data model no sections are built and adapter stays null, so the list later
        // gets a null adapter.
        if( getDataModel() != null ) {
            List<RecyclerViewDataBinder> binderList = new ArrayList<>();
            RecyclerViewListBindAdapter orgDetailAdapter = new RecyclerViewListBindAdapter();
            LocalizationResIdHelper localizationHelper = new LocalizationResIdHelper( Organization.class.getSimpleName().toLowerCase( Locale.US ) );
            Event activeEvent = ActiveEventHelper.getActiveEvent(this);


            // A restored main section is reused, but the note flag, callback and bookmark flag are
            // reset on every build so they reflect current data and point at this fragment.
            if( relatedMainData == null ) {
                relatedMainData = buildMainSection();
            }
            // The note flag is true only when a note exists for this table name and oid.
            relatedMainData.setHasNote( CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid( getTableName(), getOid() ) != null );
            relatedMainData.setDetailMainCallback( this );
            relatedMainData.setIsBookmarked( Bookmark.isBookmark( getTableName(), getOid() ) );
            binderList.add( new OrganizationMainSectionDataBinder( orgDetailAdapter, relatedMainData ) );


            // TextUtils.isEmpty treats null as empty, so the social row appears only if at least
            // one of the three URLs has text.
            if( ! TextUtils.isEmpty( getDataModel().getLinkedinUrl() )
                    || ! TextUtils.isEmpty( getDataModel().getFacebookUrl() )
                    || ! TextUtils.isEmpty( getDataModel().getTwitterUrl() ) ) {
                binderList.add( new SocialNetworkDataBinder( orgDetailAdapter, getDataModel() ) );
            }

            // The description object is kept across restores; the header and text rows are skipped
            // when the description is null or empty.
            if( descriptionData == null ) {
                descriptionData = new ExpandableText( getDataModel().getOrgDescription() );
            }
            if( ! TextUtils.isEmpty( descriptionData.getText() ) ) {
                binderList.add( new SectionHeaderDataBinder( orgDetailAdapter, getString( com.pelnenix.bearing.R.string.organization_detail_description_title ) ) );
                binderList.add( new DescriptiveTextDataBinder( orgDetailAdapter, descriptionData ) );
            }

            if( relatedTags == null ) {
                relatedTags = buildTags();
            }

            // Tag names are collected once and used to match both polls and surveys to this
            // organization.
            Set<String> tagNames = new HashSet<>(relatedTags.size());

            for (Tag tag : relatedTags)
                tagNames.add(tag.getName());

            // Each build method returns an empty list when its feature is off for the active
            // event, so the section header is skipped too.
            if( relatedPolls == null ) {
                relatedPolls = buildPolls(tagNames, activeEvent);
            }

            if (!relatedPolls.isEmpty()) {
                SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(orgDetailAdapter, getString(com.pelnenix.bearing.R.string.organization_detail_live_polls_title));
                binderList.add(headerDataBinder);
                binderList.add(new SurveyPollDataBinder(orgDetailAdapter, relatedPolls, getDataModel()));
            }

            if (relatedSurveys == null) {
                relatedSurveys = buildSurveys(tagNames, activeEvent);
            }

            if (!relatedSurveys.isEmpty()) {
                SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(orgDetailAdapter, getString(com.pelnenix.bearing.R.string.organization_detail_surveys_title));
                binderList.add(headerDataBinder);
                binderList.add(new SurveyPollDataBinder(orgDetailAdapter, relatedSurveys, getDataModel()));
            }

            // Contact rows are derived from the model and the "organization" localization key, and
            // the section is omitted when no rows result.
            if( contactInfo == null ) {
                contactInfo = ContactInfoRow.buildContactInfoData( getDataModel(), localizationHelper );
            }
            if( ! contactInfo.isEmpty() ) {
                binderList.add( new SectionHeaderDataBinder( orgDetailAdapter, getString( com.pelnenix.bearing.R.string.organization_detail_contact_info_title ) ) );
                binderList.add( new ContactInfoRowDataBinder( orgDetailAdapter, contactInfo ) );
            }

            // Only planner-created photos are loaded; the section shows only when at least one
            // exists.
            if( relatedPhotos == null ) {
                relatedPhotos = new DetailPhotosModel();
                relatedPhotos.setPlannerCreatedPhotos( buildPlannerCreatedPhotos() );
            }
            if( relatedPhotos.plannerPhotosCount() > 0 ) {
                binderList.add( new SectionHeaderDataBinder( orgDetailAdapter, getString( com.pelnenix.bearing.R.string.organization_detail_photos_title ) ) );
                binderList.add( new PhotoDataBinder( orgDetailAdapter, relatedPhotos, "organizations", getOid(), getActivity() ) );
            }

            // Documents are not saved in the Bundle, so they are rebuilt on every call.
            final List<Asset> documents = buildDocuments();
            if( ! documents.isEmpty() ) {
                binderList.add( new SectionHeaderDataBinder( orgDetailAdapter, getString( com.pelnenix.bearing.R.string.organization_detail_documents_title ) ) );
                binderList.add( new DocsDataBinder( orgDetailAdapter, documents ) );
            }

            // Tag rows link through the base URL template, with the table name and localization
            // helper passed along.
            if( relatedTags != null && ! relatedTags.isEmpty() ) {
                binderList.add( new TagDataBinder( orgDetailAdapter, relatedTags, getOrganizationTagBaseUrl(), getTableName(), localizationHelper ) );
            }

            // Binder order is row order; the main section is added first, which lets
            // toggleBookmark refresh it as item 0.
            orgDetailAdapter.addAllBinder( binderList );

            adapter = orgDetailAdapter;
        }
	}

    /**
     * Save the recycler view scroll position and then rebind it when the fragment is returned to.
     */
    @Override
    public void onPause() {
        super.onPause();
        // recyclerView is set only once fetching has finished, so pausing earlier keeps any
        // previously restored listState.
        if( recyclerView != null ) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Null values are allowed here; getParcelable then returns null in onCreate and the
        // section is rebuilt.
        outState.putParcelable( "recycler_layout_position", listState );
        outState.putParcelable( "organization_main_data", relatedMainData );
        outState.putParcelable( "description_data", descriptionData );
        outState.putParcelable( "allRelatedPhotos", relatedPhotos );
        // Lists are stored as typed arrays so onCreate can restore them with
        // restoreObjectFromParcelableArray.
        outState.putParcelableArray( "contact_info", contactInfo != null ? contactInfo.toArray( new ContactInfoRow[ contactInfo.size() ] ) : null );
        outState.putParcelableArray( "organization_tags", relatedTags != null ? relatedTags.toArray( new Tag[ relatedTags.size() ] ) : null );
        outState.putParcelableArray( "polls", relatedPolls != null ? relatedPolls.toArray( new Survey[ relatedPolls.size() ] ) : null );
        outState.putParcelableArray( "surveys", relatedSurveys != null ? relatedSurveys.toArray( new Survey[ relatedSurveys.size() ] ) : null );
    }

	/* Implementation */

	@Override
	protected void onFinishFetchingAllRelatedObjects() {
		super.onFinishFetchingAllRelatedObjects();
        // The achievement is recorded before the view check, so it happens even if the view is
        // gone.
        saveAchievement();
        View fragmentContent = getView(); // relies on onCreateView being run

        if( fragmentContent != null ) {
            recyclerView = (RecyclerView) fragmentContent.findViewById( R.id.view_detail_main_recyclerview );
            // Turning off change animations stops the main row from cross-fading when
            // notifyItemChanged runs after a bookmark toggle.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if( itemAnimator instanceof SimpleItemAnimator ) {
                ( ( SimpleItemAnimator ) itemAnimator ).setSupportsChangeAnimations( false );
            }
            recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
            recyclerView.setAdapter( adapter );
            recyclerView.setVisibility( View.VISIBLE );

            // Scroll state is reapplied only after the adapter is set, so the layout manager has
            // items to scroll to.
            if( listState != null ) {
                recyclerView.getLayoutManager().onRestoreInstanceState( listState );
            }

            // The list becomes visible and the progress bar is hidden together, once the data is
            // ready.
            ProgressBar progressBar = (ProgressBar) fragmentContent.findViewById( R.id.view_detail_main_progressbar );
            progressBar.setVisibility( View.GONE );
        }
	}

	@Override
	protected String getTableName() {
		return "organizations";
	}

	@Override
	Class<Organization> getDataModelClass() {
		return Organization.class;
	}

	@Override
	protected String setupTitleBarText() {
		// Returns null when there is no activity, and an empty title when the data model is
		// missing.
		String orgName = null;
        String title = null;
		if( getActivity() != null ) {
            if (getDataModel() != null) {
                orgName = getDataModel().getOrganizationName();
            }
            else {
                orgName = "";
            }
			title = orgName;
            getActivity().setTitle(title);
		}
        return title;
	}

	@Override
	protected String getDetailContentTitle() {
		// Returns null when the data model has not loaded.
		String orgName = null;
		if( getDataModel() != null ) {
			orgName = getDataModel().getOrganizationName();
		}
		return orgName;
	}

	//
	// Data Builders
	//

    private OrganizationDetailMainSection buildMainSection() {
        // The image URL is null when the organization has no main image asset.
        final Asset mainAsset = getDataModel().imageMainAsset();
        OrganizationDetailMainSection.Builder builder = new OrganizationDetailMainSection.Builder();
        return builder.name( getDataModel().getOrganizationName() )
                .imageUrl( mainAsset != null ? mainAsset.getAssetUrl() : null )
                .locationName( getDataModel().getLocationName() )
                .locationOid( getDataModel().getLocationOid() )
                .isBookmarked( false ) // Set later in buildOtherObjects
                .build();
    }

	@Override
	public void bottomButtonClicked( int buttonType ) {
		// Button type 0 opens notes, type 1 toggles the bookmark, and any other value is ignored.
		switch( buttonType ) {
		    case 0: // notes button
                // The notes editor opens only when actionRedirected returns false for the NOTE
                // action.
                final boolean isLoginRedirect = actionRedirected( SyncableAction.NOTE );
                if( ! isLoginRedirect ) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1: // bookmark button
                // The bookmark toggles at once when the user is signed in or the
                // "loginToSyncBookmarks" setting is on; otherwise an optional login dialog of type
                // 0 is shown.
                if(AuthenticationHelper.isAuthenticated() || AppSetting.settingEnabledForKey("loginToSyncBookmarks")){
                    handleToggleBookmark();
                }
                else{
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                }
                break;
		}
	}

    @Override
    public void onOptionalLoginIgnored( AlertDialogFragment dialog ) {
        Bundle args = dialog.getArguments();
        if( args != null ) {
            // getInt returns 0 when the key is absent, so a dialog without a type also falls into
            // the bookmark case below.
            final int loginDialogType = args.getInt( "optionalLoginDialogType" );
            switch( loginDialogType ) {
                case 0: // organization bookmark dialog
                    // Ignoring the optional login still toggles the bookmark, so it applies
                    // locally without signing in.
                    handleToggleBookmark();
                    break;
            }
        }
    }

	@Override
	protected SocialSharingListener getPhotoSharingListener() {
		// A null listener means photo sharing gets no callback for this screen.
		return null;
	}

	/* Data Building */
	
    // Data will be an empty list if no docs
	private List<Asset> buildDocuments() {
		List<Asset> docs = new ArrayList<>();
        final Organization org = getDataModel();
        // Only assets whose type is exactly "DOCUMENT" are kept; the match is case-sensitive.
        for( Asset asset : org.documentAssets() ) {
            if( "DOCUMENT".equals( asset.getAssetType() ) ) {
                docs.add( asset );
            }
        }
		return docs;
	}

    private void handleToggleBookmark() {
        // Flips the flag shown in the main section; nothing happens before that section exists.
        if( relatedMainData != null ) {
            toggleBookmark( ! relatedMainData.isBookmarked() );
        }
    }

    // Data will be an empty list if no polls
    private List<Survey> buildPolls( Set<String> tags, Event activeEvent ) {
        // activeEvent is dereferenced with no null check, so an active event is required whenever
        // polls or surveys are rebuilt.
        if( ! activeEvent.featureEnabled( Event.Feature.POLL ) ) {
            return Collections.emptyList();
        } else {
            return Survey.getRelatedSurveys( getDataModel(), tags, Survey.SurveyType.POLLING );
        }
    }

    // Data will be an empty list if no surveys
    private List<Survey> buildSurveys(Set<String> tags, Event activeEvent) {
        if (!activeEvent.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        } else {
            return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
        }
    }

    private List<Tag> buildTags() {
        // SQL ordering clause: tags sorted by name, ascending and case-insensitive, so "apple" and
        // "Apple" sort together.
        String ordering = "name COLLATE NOCASE ASC";

        return Tag.getRelatedTagsForEntity( "organizations", getDataModel().getOid(), ordering );
    }

    private String getOrganizationTagBaseUrl() {
        // The tag_oid query parameter holds a %s placeholder for a tag oid; the list opens at
        // level 2 with 20 items per page.
        return "nx://multilevelList/?listName=ExhibitorsByCategory&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

    private void toggleBookmark(boolean shouldBookmark) {
        // Only the stored bookmark needs the data model; the row flag and redraw below still run
        // without it.
        if(getDataModel() != null){
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), shouldBookmark);
        }

        relatedMainData.setIsBookmarked( shouldBookmark );
        // Item 0 is the main section row, because buildOtherObjects adds it first.
        adapter.notifyItemChanged( 0 );
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        final Organization org = getDataModel();
        // Planner-created photos are simply the organization's detail image assets.
        return org.imageDetailAssets();
    }

    private void saveAchievement() {
        // Actions are registered only inside a GuideActivity; sponsors send VIEW_SPONSOR_DETAIL
        // and all others send VIEW_ORG_DETAIL, once per finished fetch.
        if ((getDataModel() != null) && getActivity() instanceof GuideActivity) {
            if (getDataModel().getIsSponsor()) {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SPONSOR_DETAIL);
            } else {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ORG_DETAIL);
            }
        }
    }
}
