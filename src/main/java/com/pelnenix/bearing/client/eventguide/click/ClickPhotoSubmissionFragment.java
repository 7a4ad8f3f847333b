/*
 * A photo comes from CameraHandler's chooser intent, which is started for result under
 * PHOTO_REQUEST. Its Uri is kept in the photo field and previewed. The submit button later builds
 * the payload from the host's intent and hands the file path to PhotoSharingHandler. That handler
 * reports each stage back through the callback methods here. Only a finished final stage brings a
 * success toast, while a failure at any stage brings the failure toast.
 */
package com.pelnenix.bearing.client.eventguide.click;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingHandler;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ThreadSafeToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click game's challenge (extra "clickShortName" of the hosting screen): a photo taken with
 * the camera or picked from the gallery is shown and submitted to the event's photos in three
 * stages through {@link PhotoSharingHandler}.
 */
public class ClickPhotoSubmissionFragment extends Fragment
        implements View.OnClickListener, CameraHandler.CameraIntentListener, PhotoSharingCallback {

    private static final String TAG = ClickPhotoSubmissionFragment.class.getSimpleName();
    /**
     * Used to recognise this fragment's own result in onActivityResult.
     */
    private static final int PHOTO_REQUEST = 7;

    private ImageView photoView;
    /**
     * The latest chosen photo. A cancelled or failed pick leaves the previous one in place.
     */
    private Uri photo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.click_photo_submission_fragment, container, false);
        photoView = (ImageView) view.findViewById(R.id.click_photo);
        view.findViewById(R.id.click_take_photo_button).setOnClickListener(this);
        view.findViewById(R.id.click_submit_button).setOnClickListener(new SubmitClickListener(this));
        return view;
    }

    /** The take photo button offers the camera and the gallery. */
    @Override
    public void onClick(View v) {
        CameraHandler.openCamera(getActivity(), this);
    }

    @Override
    public void onIntentResolved(Intent intent) {
        // A null intent starts nothing.
        if (intent != null) {
            startActivityForResult(intent, PHOTO_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_REQUEST) {
            Uri taken = CameraHandler.handleActivityResult(getActivity(), resultCode, data);
            if (taken != null) {
                photo = taken;
                photoView.setImageURI(photo);
            }
        }
    }

    /** Sends the shown photo for the challenge; without one there is nothing to send. */
    void submitPhoto() {
        if (photo == null) {
            return;
        }
        try {
            JSONObject postData = new JSONObject();
            // The payload is {"photo": {"click_short_name": name}}. If the extra is missing, put
            // with null removes the key, leaving "photo" as an empty object.
            postData.put("photo", new JSONObject().put("click_short_name", getActivity().getIntent().getStringExtra("clickShortName")));
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL).toString();
            // Only the Uri's path is passed, so the photo must be reachable as a file path.
            new PhotoSharingHandler().uploadPhoto(url, postData, photo.getPath(), this);
        } catch (JSONException e) {
            CCLogger.error(TAG, "submitPhoto", "Unable to build the submission", e);
        }
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result, PhotoSharingStage stage) {
        // Earlier stages finish silently; only the final stage shows success.
        if (stage == PhotoSharingStage.FINALIZE_PHOTO_UPLOAD) {
            new ThreadSafeToast(R.string.click_photo_submitted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didFinishWithError(HubError error, PhotoSharingStage stage) {
        CCLogger.warn(TAG, "didFinishWithError", "photo not submitted at " + stage + ": " + error);
        // The failure is logged with its stage, then a single generic toast is shown whatever the
        // stage.
        new ThreadSafeToast(R.string.compass_hub_handler_message_image_upload_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Click listener that submits the photo of the enclosing ClickPhotoSubmissionFragment.
     */
    static class SubmitClickListener implements View.OnClickListener {

        /** The fragment. */
        final ClickPhotoSubmissionFragment fragment;

        /**
         * Keeps the enclosing fragment so that a click can call back into it; the listener has no
         * state of its own.
         */
        SubmitClickListener(ClickPhotoSubmissionFragment fragment) {
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Every click submits again, and nothing here blocks repeated taps.
            fragment.submitPhoto();
        }
    }
}
