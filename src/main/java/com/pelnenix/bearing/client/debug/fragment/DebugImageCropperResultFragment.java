/*
 * Reads the path argument, decodes that file and shows it with its width and height; with no path
 * or an unreadable file the screen stays empty.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Image cropper result (nx://imageCropperResult?path=…): the cropped picture and its size.
 */
public class DebugImageCropperResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_image_cropper, container, false);
        // Reuses the cropper's layout, so its crop button is hidden here.
        view.findViewById(R.id.debug_image_crop).setVisibility(View.GONE);
        String path = getArguments() != null ? getArguments().getString("path") : null;
        // decodeFile returns null for a missing or undecodable file, which leaves the image and
        // text unset.
        Bitmap cropped = path != null ? BitmapFactory.decodeFile(path) : null;
        if (cropped != null) {
            ((ImageView) view.findViewById(R.id.debug_image)).setImageBitmap(cropped);
            ((TextView) view.findViewById(R.id.debug_text)).setText(
                    getString(R.string.debug_image_cropper_result, cropped.getWidth(), cropped.getHeight()));
        }
        return view;
    }
}
