/*
 * Prototype of cropping: the button decodes the sample drawable and cuts the largest centred
 * square out of it. The square is written as PNG to one file in the cache folder, and the result
 * screen opens with that file's path as an nx url parameter.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Image cropper prototype (nx://imageCropperPrototype): shows a sample picture; "Crop" cuts out its
 * centre square, saves it in the cache folder and opens nx://imageCropperResult with its path.
 */
public class DebugImageCropperPrototype extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_image_cropper, container, false);
        ((ImageView) view.findViewById(R.id.debug_image)).setImageResource(R.drawable.debug_crop_sample);
        view.findViewById(R.id.debug_image_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                crop();
            }
        });
        return view;
    }

    private void crop() {
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.debug_crop_sample);
        // The side is the shorter edge; for an 800 by 600 picture it is 600, starting at x
        // (800-600)/2 = 100 and y 0.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The same file name is used each time, so every crop replaces the last.
        String path = new File(getActivity().getCacheDir(), "cropped.png").getAbsolutePath();
        FilesystemUtil.saveDataToFile(png.toByteArray(), path);
        // Uri.encode escapes the slashes of the path, so it stays one query value for the result
        // screen.
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(),
                "nx://imageCropperResult?path=" + Uri.encode(path)));
    }
}
