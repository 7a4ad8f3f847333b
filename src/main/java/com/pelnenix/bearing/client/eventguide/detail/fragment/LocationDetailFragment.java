/*
 * Shows one Location as a RecyclerView of sections. A main block (name, map link, coordinates,
 * bookmark and note flags) comes first, followed by social links, description and contact rows,
 * each added only when it has content. buildOtherObjects builds the adapter from the data model
 * and reuses section models restored in onCreate, so their state survives recreation.
 * onFinishFetchingAllRelatedObjects then attaches the adapter, restores the scroll position and
 * hides the progress bar. onPause captures the scroll state that onSaveInstanceState writes out
 * with the section data under the same keys onCreate reads. The bottom buttons open note editing
 * or toggle the bookmark, asking for optional login first when the settings require it.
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
import com.pelnenix.bearing.client.eventguide.detail.adapter.LocationDetailMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailFragment extends ShareableDetailFragment<Location> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    private RecyclerViewListBindAdapter adapter;

    private BookmarkHelper bookmarkHelper;

    private RecyclerView recyclerView;
    /**
     * Saved layout-manager state of the list. It is filled from the bundle in onCreate or on each
     * pause, and applied once the list is attached.
     */
    private Parcelable listState;

    /**
     * These three section models are built lazily in buildOtherObjects and parcelled in
     * onSaveInstanceState, so a recreated fragment reuses them instead of rebuilding them from the
     * data model.
     */
    private LocationDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private List<ContactInfoRow> contactInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("location_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");
            // Contact rows are stored as a Parcelable array and converted back into a typed list
            // here. A missing array leaves contactInfo null, so the rows are rebuilt later.
            Parcelable[] contactInfoData = savedInstanceState.getParcelableArray("contact_info");
            if (contactInfoData != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(contactInfoData, ContactInfoRow.class);
            }
        }

        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        super.buildOtherObjects(savedInstanceState);

        // Without a loaded data model no adapter is built, and adapter keeps its previous value
        // (null on a first run).
        if (getDataModel() != null) {
            List<RecyclerViewDataBinder> objects = new ArrayList<>();

            // Build view model
            RecyclerViewListBindAdapter tempAdapter = new RecyclerViewListBindAdapter();
            // The key is the lower-cased simple class name, so "Location" becomes "location".
            LocalizationResIdHelper helper = new LocalizationResIdHelper(Location.class.getSimpleName().toLowerCase());

            // Build Main section
            if (relatedMainData == null) {
                relatedMainData = buildMainSection();
            }
            // The note flag is recomputed on every build, even for a restored section, so it
            // reflects whether a note currently exists for this table and oid.
            relatedMainData.setHasNote(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null);
            // Set on every build so the callback points at the current fragment instance,
            // including when the section was restored.
            relatedMainData.setDetailMainCallback(this);

            // The main section is always the first binder; toggleBookmark depends on this when it
            // refreshes position 0.
            objects.add(new LocationDetailMainSectionDataBinder(tempAdapter, relatedMainData));

            // Build social network section
            if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl())
                    || !TextUtils.isEmpty(getDataModel().getFacebookUrl())
                    || !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
                objects.add(new SocialNetworkDataBinder(tempAdapter, getDataModel()));
            }

            // Build description section
            if (descriptionData == null) {
                descriptionData = new ExpandableText(getDataModel().getLocationDescription());
            }
            // The header and the text are added together or not at all. TextUtils.isEmpty treats a
            // null description as empty, so both are dropped.
            if (!TextUtils.isEmpty(descriptionData.getText())) {
                objects.add(new SectionHeaderDataBinder(tempAdapter, getString(com.pelnenix.bearing.R.string.location_detail_description_title)));
                objects.add(new DescriptiveTextDataBinder(tempAdapter, descriptionData));
            }

            // Build contact info section
            if (contactInfo == null) {
                contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), helper);
            }
            if (!contactInfo.isEmpty()) {
                objects.add(new SectionHeaderDataBinder(tempAdapter, getString(com.pelnenix.bearing.R.string.location_detail_contact_info_title)));
                objects.add(new ContactInfoRowDataBinder(tempAdapter, contactInfo));
            }

            // Build adapter
            tempAdapter.addAllBinder(objects);

            adapter = tempAdapter;
        }
    }

    private LocationDetailMainSection buildMainSection() {
        // Runs only when no saved main section exists. hasNote starts false and is corrected by
        // the caller right after. The map URL is built with a null table name and the location's
        // oid.
        return new LocationDetailMainSection.Builder()
                .name(getDataModel().name())
                .url(NavigatorUrl.detailMapUrlWithTableNameAndOid(null, getDataModel().getOid()))
                .latitude(getDataModel().getLatitude())
                .longitude(getDataModel().getLongitude())
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .hasNote(false)
                .build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        View view = getView();
        // With no view the list is not attached and the progress bar is left as it is.
        if (view != null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
            // Turning off change animations stops the main row from cross-fading when
            // notifyItemChanged refreshes it after a bookmark toggle.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
            }
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

            // Applied after the adapter and layout manager are set, so the saved position is used
            // when the list is next laid out.
            if (listState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }

            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.view_detail_main_progressbar);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (recyclerView != null) {
            // Captured on every pause, so onSaveInstanceState, which can run after pause, writes
            // the latest scroll state. If the list was never attached, the earlier value is kept.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("location_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
        // The bundle stores the rows with putParcelableArray, so the list is turned into an array;
        // a null list stays null, so onCreate skips it.
        ContactInfoRow[] contactInfoData = contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()])
                : null;
        outState.putParcelableArray("contact_info", contactInfoData);
    }

    @Override
    protected String getTableName() {
        return "locations";
    }

    @Override
    Class<Location> getDataModelClass() {
        return Location.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null and sets nothing when no activity is attached. With an activity but no data
        // model, it sets and returns an empty title.
        String title = null;
        if (getActivity() != null) {
            title = "";

            if (getDataModel() != null) {
                title = getDataModel().getName();
            }

            getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        return null;
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    public void bottomButtonClicked(int buttonType) {
        // In this switch, 0 is the notes button and 1 is the bookmark button; any other value is
        // ignored.
        switch (buttonType) {
            case 0:
                // The note editor opens only when actionRedirected returns false for
                // SyncableAction.NOTE.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                // Login is offered only when the user is not authenticated and the
                // loginToSyncBookmarks setting is off; otherwise the bookmark toggles at once. The
                // dialog type 0 passed here is matched in onOptionalLoginIgnored.
                boolean requireLogin = !AuthenticationHelper.isAuthenticated()
                        && !AppSetting.settingEnabledForKey("loginToSyncBookmarks");
                if (requireLogin) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    toggleBookmark();
                }
                break;
            default:
                break;
        }
    }

    private void toggleBookmark() {
        if (relatedMainData != null) {
            // The new state is the opposite of the section model's flag, and the same value goes
            // to the async request and to the local model before row 0 is redrawn.
            boolean isBookmarked = !relatedMainData.isBookmarked();
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isBookmarked);
            relatedMainData.setIsBookmarked(isBookmarked);
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment fragment) {
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent type is handled like the
            // bookmark prompt. Skipping login still toggles the bookmark.
            int dialogType = arguments.getInt("optionalLoginDialogType");
            switch (dialogType) {
                case 0:
                    toggleBookmark();
                    break;
                default:
                    break;
            }
        }
    }
}
