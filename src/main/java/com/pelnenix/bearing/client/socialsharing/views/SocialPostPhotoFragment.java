/*
 * Builds the photo part of the new-post screen and reports every change of that photo to the
 * hosting activity. A photo passed in the activity's intent starts out selected. "Add Photo"
 * starts the camera or gallery intent that CameraHandler resolves, and the result comes back
 * through onActivityResult. The one view model holds the current uri and is bound to the layout,
 * and the same instance is handed to the listener after each change.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.util.CameraHandler;

/**
 * The photo of a new post: "Add Photo" offers the camera and the gallery, the chosen photo is
 * shown and can be removed again. A photo handed to the post screen ("photo_uri") is there from
 * the start. The hosting activity hears each change as a {@link StateListener}.
 */
public class SocialPostPhotoFragment extends Fragment {

    /**
     * Tells this fragment's photo result apart from other results; support-library fragment
     * request codes must fit in the lower 16 bits.
     */
    private static final int PHOTO_REQUEST = 5;

    /** Hears the photo's state whenever it changes. */
    public interface StateListener {
        void onStateChanged(SocialPostPhotoFragmentViewModel photoState);
    }

    /**
     * Created with the fragment and shared with the binding, so setting its uri updates the shown
     * photo without further calls.
     */
    private final SocialPostPhotoFragmentViewModel viewModel = new SocialPostPhotoFragmentViewModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SocialPostPhotoFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.social_post_photo_fragment, container, false);
        binding.setHandlers(this);
        binding.setViewModel(viewModel);
        // The host activity's intent, not this fragment's arguments, carries the initial photo.
        Uri photo = getActivity().getIntent().getParcelableExtra("photo_uri");
        if (photo != null) {
            viewModel.setUri(photo);
        }
        // Runs even without a photo, so the host always gets the initial state once the view
        // exists.
        notifyStateChanged();
        return binding.getRoot();
    }

    public void onAddPhotoClicked() {
        CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                // A null intent means there is nothing to start, so the click then does nothing.
                if (intent != null) {
                    // Started on the fragment rather than the activity, so the result returns to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, PHOTO_REQUEST);
                }
            }
        });
    }

    public void onRemovePhotoClicked() {
        viewModel.setUri(null);
        notifyStateChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_REQUEST) {
            Uri photo = CameraHandler.handleActivityResult(getActivity(), resultCode, data);
            // A null uri, as after a cancelled pick, keeps the previous photo and sends no
            // notification.
            if (photo != null) {
                viewModel.setUri(photo);
                notifyStateChanged();
            }
        }
    }

    private void notifyStateChanged() {
        // Hosts that do not implement StateListener are skipped without error.
        if (getActivity() instanceof StateListener) {
            ((StateListener) getActivity()).onStateChanged(viewModel);
        }
    }
}
