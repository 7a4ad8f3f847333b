/*
 * Uploads a photo as the user's new avatar and dismisses its progress dialog through a local
 * broadcast. register installs one receiver for the "com.pelnenix.dismissDialog" action, bound to
 * a fragment manager. uploadPhotoForResult creates the dialog fragment and starts a task that
 * encodes the image off the main thread and then posts it to the avatar URL. Each result path of
 * that task sends the dismiss broadcast, and the receiver turns it into a dismiss of the fragment
 * found by its tag. unregister removes that same receiver after register.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class ProfilePhotoUploader {

    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();

    private BroadcastReceiver receiver;

    public void register(FragmentActivity activity) {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        // getReceiver creates the receiver only once, so a later register reuses the instance
        // bound to the first fragment manager passed in.
        lbm.registerReceiver(getReceiver(activity.getSupportFragmentManager()), getFilter());
    }

    private IntentFilter getFilter() {
        return new IntentFilter("com.pelnenix.dismissDialog");
    }

    protected static Uri getImageUploadUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
        builder.appendAccessToken();
        return builder.build();
    }

    public BroadcastReceiver getReceiver(final FragmentManager fragmentManager) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.pelnenix.dismissDialog".equals(intent.getAction())) {
                        // Only a dialog shown under this tag can be dismissed here, so the
                        // fragment from uploadPhotoForResult must be shown with this tag for the
                        // broadcast to close it.
                        final ThemedProgressDialogFragment dialog = (ThemedProgressDialogFragment) fragmentManager.findFragmentByTag("themed_progress_dialog_fragment");
                        if (dialog != null) {
                            dialog.dismiss();
                        } else {
                            CCLogger.warn(TAG, "onReceive: ", "failed to dismiss dialog");
                        }
                    }
                }
            };
        }
        return receiver;
    }

	public UploaderProgressDialogFragment uploadPhotoForResult(Uri fileUri, final Activity activity) {
		final UploaderProgressDialogFragment result;

		final String dialogTitle = activity.getString(R.string.uploading_photo);
		
		result = new UploaderProgressDialogFragment();
		result.setTitle(dialogTitle);
		// The upload task starts before the fragment is returned and before the caller shows it.
		result.doUpload(activity, fileUri);
		
		return result;
	}

    public static class UploaderProgressDialogFragment extends ThemedProgressDialogFragment {

        private void showUploadFailureToast() {
            new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
        }

		public void doUpload(final Activity activity, final Uri fileUri) {
			
			if (!NetworkAvailabilityCheck.isOnline()) {
				showUploadFailureToast();
			}

			final CustomAsyncTask<Void, Void, byte[]> uploadTask = new CustomAsyncTask<Void, Void, byte[]>(activity) {

				@Override
				protected byte[] doInBackground(Void... params) {
					byte[] uploadBytes = null;
					// Decoding and PNG compression run on the background thread. A null result
					// means either the file could not be decoded or compress failed.
					Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(fileUri);
					if (bitmap != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value of 100 does not change the output.
						if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
							uploadBytes = bos.toByteArray();
						}
					}
					return uploadBytes;
				}

				@Override
				protected void onPostExecute(byte[] imageBytes) {
					super.onPostExecute(imageBytes);
					if (null == imageBytes) {
						showUploadFailureToast();

                        final Intent intent = new Intent("com.pelnenix.dismissDialog");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

					} else {
						// The encoded bytes go to the avatar URL together with an empty JSON
						// parameter object.
						final Uri uri = getImageUploadUrl();
						final CompassHttpClient client = CompassHttpClient.getInstance();
						
						final JSONObject paramData = new JSONObject();

						HttpClientResultCallback callback = new HttpClientResultCallback() {
							@Override
							public void didStartRequest() {

							}

							@Override
							public void didFinishRequest(int statusCode,
									HttpHeaders responseHeaders, Object result) {

								// Toast.makeText needs a Looper on the calling thread, so one is
								// prepared here before the toast below.
								Looper.prepare();

                                BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
                                // The in-memory user's avatar is refreshed through a bitmap
                                // handler for the current activity before the success toast.
                                User.getInstance().updateAvatar(bitmapHandlerFactory.getBitmapHandler());

								Toast.makeText(getActivity(), "Photo Updated", Toast.LENGTH_LONG).show();

                                final Intent intent = new Intent("com.pelnenix.dismissDialog");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

							}

							@Override
							public void didFinishWithError(HubError error) {                                
                                
                                showUploadFailureToast(); 
                                // As in the other outcomes, this broadcast closes the progress
                                // dialog through the registered receiver.
                                final Intent intent = new Intent("com.pelnenix.dismissDialog");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);                                                        
							}
						};

						client.uploadJpeg(uri.toString(), imageBytes, paramData, callback);	
					}
				}
			};

			AsyncTaskInstrumentation.execute(uploadTask);			
        }
    }

    public void unregister(Context context) {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // This unregisters the one instance created by getReceiver; even after several register
        // calls there is only that receiver.
        lbm.unregisterReceiver(receiver);
    }
}
