/*
 * A gallery screen that splits the inherited detail images into user-submitted and organizer
 * images and shows each group as a grid of thumbnails. Each thumbnail loads its bitmap through a
 * lazily created bitmap handler and keeps its Asset as the view tag. Every shown asset is also
 * added to one FullScreenImageLoader, so tapping any thumbnail opens the full-screen gallery
 * across both groups. The user grid and its header are hidden when there are no user images.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridFragment extends BaseGalleryFragment
{
    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    /**
     * Created on first use in getBitmapHandler, so it needs the fragment to be attached to an
     * Activity by then.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;
    private FullScreenImageLoader loader;

    /**
     * Both lists are filled once, in onCreate, before any view exists.
     */
    private final ArrayList<Asset> userImages = new ArrayList<Asset>();
    private final ArrayList<Asset> organizerImages = new ArrayList<Asset>();

    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Splitting here, before onViewCreated, lets view setup decide whether the user section
        // should be shown.
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader has to exist before initializeGrid, which adds each asset to it. Organizer
        // images go in first and user images after, so the full-screen list has the organizer
        // images first.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());
        ViewGroup gallery = (ViewGroup)view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid((GridLayout)gallery, organizerImages);

        if (userImages.isEmpty())
        {
            // If the user assets list is empty we don't want to display it nor the header above it
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        }
        else
        {
            ViewGroup userGallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid((GridLayout) userGallery, userImages);
        }
    }

    private void splitUserImages()
    {
        List<Asset> images = getDetailImages();
        for (Asset asset : images)
        {
            // Only the exact type "IMAGE_USER" counts as a user image, and every other type,
            // including null, goes to the organizer list. Calling equals on the literal avoids a
            // null dereference.
            if ("IMAGE_USER".equals(asset.getAssetType()))
            {
                userImages.add(asset);
            }
            else
            {
                organizerImages.add(asset);
            }
        }
    }

    /**
     * Take a screen 1080 px wide, with an icon size of 96 px and padding of 16 px. Each cell is 96
     * + 2 × 16 = 128 px wide, 1080 / 128 gives 8 as an integer, and the grid gets 7 columns.
     */
    private void sizeThumbnailsToScreenWidth(final GridLayout gallery){
       if (gallery != null){
           DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
           int width = dm.widthPixels;

           Resources res = getActivity().getResources();

           int thumbSize = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
           thumbSize +=  res.getDimensionPixelSize(R.dimen.padding_standard)*2;

           int rows = width / thumbSize;
           gallery.setColumnCount(rows - 1);
        }
    }

    private void initializeGrid(GridLayout grid, ArrayList<Asset> images) {
        // Thumbnails are requested at the icon size without padding, which matches the size used
        // for column sizing above.
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        for (Asset asset : images){
            ILoadable thumbLoadable = asset.getThumbnailLoadable(thumbSize, thumbSize);
            LoadableImageView thumbView = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumbView.setBitmapHandler(getBitmapHandler());
            thumbView.setLoadable(thumbLoadable);
            // The asset is stored as the tag so the shared click logic can read it back from
            // whichever view was tapped.
            thumbView.setTag(asset);
            grid.addView(thumbView);
            loader.addAsset(asset);
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Asset asset = (Asset) view.getTag();
                    loader.show(asset);
                }
            });
        }
        // Runs once all thumbnails have been added to this grid.
        sizeThumbnailsToScreenWidth(grid);
    }

}
