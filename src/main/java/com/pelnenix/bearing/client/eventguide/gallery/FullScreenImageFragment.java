/*
 * Inflates a picture-and-caption layout. onViewCreated fills whichever of the two views exist, so
 * a subclass layout without them gets nothing. The caption is hidden when it is empty. The picture
 * loads only when the asset yields a non-empty url, with the ":size" placeholder set to "original"
 * and the image fitted to the view.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * Shows one picture over the whole screen, fitted to it, with its caption. The picture is the
 * Asset in the argument "currentPhoto" (as FullScreenImageLoader hands it over); its original
 * size is loaded. Subclasses with a layout of their own (without the picture views) get nothing
 * loaded.
 */
public class FullScreenImageFragment extends Fragment {

    private static final String TAG = FullScreenImageFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.full_screen_image_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) view.findViewById(R.id.full_screen_image_fragment_image);
        TextView captionView = (TextView) view.findViewById(R.id.full_screen_image_fragment_caption);
        Asset asset = getAsset();

        // A layout without a caption view skips this part.
        if (captionView != null) {
            // With no asset the caption is null, and the view is hidden.
            String caption = asset != null ? asset.getCaption() : null;
            captionView.setText(caption);
            captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        }

        if (imageView != null && asset != null) {
            String url = getFullSizeUrl(asset);
            // A null url, from an asset without one, skips loading instead of passing null to the
            // loader.
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.Options options = new ImageLoader.Options();
                // fitCenter scales the whole picture into the view without cropping.
                options.fitCenter = true;
                ImageLoader.loadImage(imageView, url, options);
            }
        }
    }

    /**
     * @return the picture to show, or null
     */
    protected Asset getAsset() {
        Bundle arguments = getArguments();
        return arguments != null ? (Asset) arguments.getParcelable("currentPhoto") : null;
    }

    /**
     * Asset urls carry a ":size" placeholder, which is set to "original" here.
     */
    static String getFullSizeUrl(Asset asset) {
        String url = asset.getAssetUrl();
        // replace changes every occurrence: ".../:size/a.jpg" becomes ".../original/a.jpg". A null
        // url stays null.
        return url != null ? url.replace(":size", "original") : null;
    }
}
