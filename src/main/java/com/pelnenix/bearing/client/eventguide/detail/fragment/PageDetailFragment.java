/*
 * Shows a Page record as one vertical list with up to four sections: a main header, planner
 * photos, documents and tags. buildOtherObjects builds each section's data and wraps it in data
 * binders on a RecyclerViewListBindAdapter. onFinishFetchingAllRelatedObjects then attaches that
 * adapter to the RecyclerView and hides the progress bar. Section data and the list's scroll state
 * go into the instance state bundle and are read back in onCreate, so a recreated fragment reuses
 * them instead of rebuilding them. The adapter field is set only in buildOtherObjects, so the list
 * shows content only if that ran first.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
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
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PageMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PageDetailFragment extends DetailFragment<Page> {

    /**
     * Each key is written in onSaveInstanceState and read back in onCreate, so the two methods
     * must stay in step.
     */
    private static final String BUNDLE_LIST_STATE_KEY = "recycler_layout_position";
    private static final String BUNDLE_RELATED_MAIN_DATA_KEY = "page_main_data";
    private static final String BUNDLE_RELATED_PHOTOS_KEY = "related_photos";
    private static final String BUNDLE_RELATED_DOCUMENTS_KEY = "page_docs";
    private static final String BUNDLE_RELATED_TAGS_KEY = "page_tags";

    //Holds the recyclerView state in order to persist it as the user navigates to other views while need to come back later
    private Parcelable listState;

    //Holds reference to the recycleView view in order to persist it's state when the view is paused
    private RecyclerView recyclerView;

    /**
     * Stays null when buildOtherObjects finds no data model.
     */
    private RecyclerViewListBindAdapter adapter;

    /**
     * Null means the section is neither built nor restored yet; buildOtherObjects fills only null
     * fields, so restored values take precedence over freshly built ones.
     */
    private PageDetailMainSection relatedMainData;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;
    private DetailPhotosModel relatedPhotos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first creation, so every cached field stays null and is built
        // later.
        if (null != savedInstanceState) {
            listState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE_KEY);

            relatedMainData = savedInstanceState.getParcelable(BUNDLE_RELATED_MAIN_DATA_KEY);
            relatedPhotos = savedInstanceState.getParcelable(BUNDLE_RELATED_PHOTOS_KEY);

            // Lists travel as Parcelable arrays; a missing or null array leaves the field null, so
            // buildOtherObjects rebuilds it.
            Parcelable[] savedRelatedDocs = savedInstanceState.getParcelableArray(BUNDLE_RELATED_DOCUMENTS_KEY);
            if (null != savedRelatedDocs) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(savedRelatedDocs, Asset.class);
            }

            Parcelable[] savedRelatedTags = savedInstanceState.getParcelableArray(BUNDLE_RELATED_TAGS_KEY);
            if (null != savedRelatedTags) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(savedRelatedTags, Tag.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // listState is still null if onPause never ran with a list attached, and putting null here
        // is allowed.
        outState.putParcelable(BUNDLE_LIST_STATE_KEY, listState);

        outState.putParcelable(BUNDLE_RELATED_MAIN_DATA_KEY, relatedMainData);
        outState.putParcelable(BUNDLE_RELATED_PHOTOS_KEY, relatedPhotos);
        // A null list is saved as null rather than as an empty array, so after a restore it is
        // rebuilt rather than shown empty.
        outState.putParcelableArray(BUNDLE_RELATED_DOCUMENTS_KEY,
                relatedDocs != null ? relatedDocs.toArray(new Asset[relatedDocs.size()]) : null);
        outState.putParcelableArray(BUNDLE_RELATED_TAGS_KEY,
                relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        //Persist the state of the list
        if (recyclerView != null) {
            // Captured on pause, so the saved position is the one from the last pause, which
            // onSaveInstanceState then writes out.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected String getTableName() {
        // Used by the photo binder, by the tag binder and as the entity name in the related tags
        // query.
        return "pages";
    }

    @Override
    Class<Page> getDataModelClass() {
        return Page.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null when there is no activity and an empty string when there is no data model.
        String title = null;

        Activity parentActivity = getActivity();
        if (null != parentActivity) {
            title = null != getDataModel() ? getDataModel().getName() : "";

            parentActivity.setTitle(title);
        }

        return title;
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        return null;
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        Page dataModel = getDataModel();
        // Without a data model no binders are built and the adapter field keeps its earlier value.
        if (null == dataModel)
            return;

        List<RecyclerViewDataBinder> adapterDataBinders = new ArrayList<>();
        RecyclerViewListBindAdapter pageDetailAdapter = new RecyclerViewListBindAdapter();
        // Locale.US keeps the lowercase conversion of the class name independent of the device
        // locale.
        LocalizationResIdHelper resIdHelper = new LocalizationResIdHelper(Page.class.getSimpleName().toLowerCase(
                Locale.US));

        //Add main header
        if (null == relatedMainData) {
            // buildMainSection returns null only without a data model, which was ruled out above,
            // so the header is normally added.
            relatedMainData = buildMainSection();
        }
        if (null != relatedMainData) {
            adapterDataBinders.add(new PageMainSectionDataBinder(pageDetailAdapter, relatedMainData));
        }

        //Add photos
        if (null == relatedPhotos) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        // The photo model is cached even when empty, but the section needs at least one planner
        // photo and a non-empty object id.
        if (relatedPhotos.plannerPhotosCount() > 0 && !TextUtils.isEmpty(getOid())) {
            adapterDataBinders.add(new SectionHeaderDataBinder(pageDetailAdapter,
                    getString(com.pelnenix.bearing.R.string.page_detail_photos_title)));
            adapterDataBinders.add(new PhotoDataBinder(pageDetailAdapter, relatedPhotos, getTableName(), getOid(), getActivity()));
        }

        //Add documents
        if (null == relatedDocs) {
            // buildDocuments keeps only DOCUMENT-typed assets.
            relatedDocs = buildDocuments();
        }
        if (!relatedDocs.isEmpty()) {
            adapterDataBinders.add(new SectionHeaderDataBinder(pageDetailAdapter,
                    getString(com.pelnenix.bearing.R.string.page_detail_documents_title)));
            adapterDataBinders.add(new DocsDataBinder(pageDetailAdapter, relatedDocs));
        }

        //Add related tags
        if (null == relatedTags) {
            relatedTags = buildTags();
        }
        // Unlike photos and documents, tags get no section header binder.
        if (!relatedTags.isEmpty()) {
            // The link template carries a %s placeholder for the tag_oid parameter.
            adapterDataBinders.add(new TagDataBinder(pageDetailAdapter, relatedTags,
                    "nx://multilevelList/?listName=PagesByTag&listLevel=1&tag_oid=%s&queryPageSize=20", getTableName(),
                    resIdHelper));
        }

        // Binder order is display order: header, photos title and photos, documents title and
        // documents, then tags.
        pageDetailAdapter.addAllBinder(adapterDataBinders);
        adapter = pageDetailAdapter;
    }

    private PageDetailMainSection buildMainSection() {
        PageDetailMainSection pageDetailMainSection = null;
        if (null != getDataModel()) {
            Asset imageMainAsset = getDataModel().imageMainAsset();
            pageDetailMainSection = new PageDetailMainSection.Builder()
                    .name(getDataModel().getName())
                    .imageUrl(imageMainAsset != null ? imageMainAsset.getAssetUrl() : null)
                    .description(getDataModel().getDescription())
                    .build();
        }

        return pageDetailMainSection;
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        // Falls back to an empty list, so the photo count check in buildOtherObjects sees zero.
        return (getDataModel() == null ? Collections.<Asset>emptyList() : getDataModel().imageDetailAssets());
    }

    private List<Asset> buildDocuments() {

        List<Asset> relatedDocumentsAssets = new ArrayList<>();

        // Dereferences the data model without a check; it is called only after buildOtherObjects
        // has returned early on null.
        List<Asset> documentAssets = getDataModel().documentAssets();
        for (Asset documentAsset : documentAssets) {
            // An exact, case-sensitive match: of assets typed DOCUMENT, IMAGE and document, only
            // the first is kept.
            if ("DOCUMENT".equals(documentAsset.getAssetType())) {
                relatedDocumentsAssets.add(documentAsset);
            }
        }

        return relatedDocumentsAssets;
    }

    private List<Tag> buildTags() {
        List<Tag> tags;
        // An SQL ordering clause that sorts tags by name ignoring case, so "alpha" comes before
        // "Beta".
        String orderBy = "name COLLATE NOCASE ASC";
        String tableName = getTableName();

        tags = Tag.getRelatedTagsForEntity(tableName, getOid(), orderBy);

        return tags;
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View rootView = getView();
        // The view may already be gone when fetching finishes, in which case nothing is bound and
        // the progress bar stays.
        if (null == rootView)
            return;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            // Disabling blink animation
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        // A fresh layout manager is set on each call, so the saved state has to be restored onto
        // it afterwards.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        //restore the list state, if exists
        if (listState != null) {
            // Restored after the adapter is attached, so the saved position applies to the real
            // items.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ((ProgressBar) rootView.findViewById(R.id.view_detail_main_progressbar)).setVisibility(View.GONE);
    }

    @Override
    protected String getDetailContentTitle() {
        // Returns null without a data model, while setupTitleBarText returns an empty string in
        // that case.
        String contentTitle = null;
        Page page = getDataModel();
        if (null != page) {
            contentTitle = page.getName();
        }
        return contentTitle;
    }

}
