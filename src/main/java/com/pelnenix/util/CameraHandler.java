/*
 * Handles the round trip of getting an image into the app. It builds a chooser that offers the
 * gallery plus one entry per camera app, and records in shared preferences the file the cameras
 * are told to write to. After the activity result, it tells a gallery pick from a finished photo
 * by comparing the returned Uri with that recorded file. The recorded path is the only state
 * shared between the two steps, and the first reader consumes it, so a photo result can be read
 * only after openCamera has recorded its file, and only once. Photos are turned upright before
 * their location is returned.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user take a photo with a camera app or pick one from the gallery.
 * <p>
 * {@link #openCamera} builds a chooser with the gallery and every camera app (each camera writes
 * its photo to a new file of this app, handed over through the FileProvider with authority
 * "&lt;package&gt;.file.provider" when the manifest declares it); the caller starts it for result.
 * The result is read back with {@link #handleActivityResult} (photo or picked image),
 * {@link #getImage} (the photo taken) or, for a web page's file chooser,
 * {@link #handleFileChooserActivityResult}. Photos and gallery images come back as Uris holding
 * the file path (Uri.parse(path)), as the callers store and read them as paths.
 */
public class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();

    /**
     * The request code the web page file chooser starts the chooser with.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 100;

    /**
     * Local id of the storage permission request made before opening the chooser.
     */
    private static final int STORAGE_PERMISSION_ID = 36;

    /**
     * Appended to the package name to form the FileProvider authority, which must match the
     * manifest's provider entry for content Uris to be made.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".file.provider";
    /**
     * This preferences file holds only KEY_PENDING_PHOTO_PATH, the absolute path of the file the
     * latest camera intents write to.
     */
    private static final String PREFERENCES_NAME = "pelnenix_camera_handler";
    private static final String KEY_PENDING_PHOTO_PATH = "pending_photo_path";

    /**
     * Largest side a photo is decoded to by {@link #openCameraFileAsBitmap}.
     */
    private static final int MAX_WIDTH = 2048;
    private static final int MAX_HEIGHT = 1536;

    /**
     * Told of the intent to start for result once it is ready (after the storage permission has
     * been asked for, when the activity manages permissions); null when none can be offered.
     */
    public interface CameraIntentListener {
        /**
         * Called before openCamera returns when no permission manager is found, and otherwise
         * later from the permission delegate.
         */
        void onIntentResolved(Intent intent);
    }

    private CameraHandler() {
    }

    /**
     * Builds the photo chooser. Activities that manage permissions first ask for the storage
     * permission (gallery images are read from shared storage); when it is denied the listener
     * gets null.
     */
    public static void openCamera(final Activity activity, final CameraIntentListener listener) {
        PermissionManager permissionManager = null;
        // Only a ManagedPermissionActivity is asked for the permission, and any other activity
        // gets the chooser at once without a check.
        if (activity instanceof ManagedPermissionActivity) {
            permissionManager = ((ManagedPermissionActivity) activity).getPermissionManager();
        }

        if (permissionManager == null) {
            // The listener must not be null, since it is called without a check on both paths.
            listener.onIntentResolved(buildChooserIntent(activity));
            return;
        }

        PermissionDelegate delegate = new PermissionDelegate(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public void onPermissionGranted() {
                listener.onIntentResolved(buildChooserIntent(activity));
            }

            @Override
            public void onPermissionDenied() {
                // The base class's denied handling runs first, and then the caller learns that no
                // chooser will come.
                super.onPermissionDenied();
                listener.onIntentResolved(null);
            }
        };
        // 36 only identifies this request to the permission manager, and the outcome arrives
        // through the delegate.
        permissionManager.requestPermission(STORAGE_PERMISSION_ID, Manifest.permission.WRITE_EXTERNAL_STORAGE, delegate);
    }

    /**
     * Reads the result of the chooser: the picked gallery image, or else the photo taken.
     *
     * @return the image's path as a Uri, or null when nothing was chosen
     */
    public static Uri handleActivityResult(Activity activity, int resultCode, Intent data) {
        // Any result other than RESULT_OK gives null without touching the recorded photo path.
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // A data Uri that is not the recorded output file is a gallery pick. A camera that echoes
        // its output Uri, or returns no data, falls through to the photo branch.
        if (data != null && data.getData() != null && !isPendingPhotoUri(activity, data.getData())) {
            String path = BitmapTransformer.getPathForGalleryImage(activity, data.getData());
            return TextUtils.isEmpty(path) ? null : Uri.parse(path);
        }
        return getImage(activity, resultCode, data);
    }

    /**
     * Reads the photo the camera app took, turned upright (the camera's EXIF rotation is applied
     * to the file).
     *
     * @return the photo's path as a Uri, or null when no photo was taken
     */
    public static Uri getImage(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // The recorded path is cleared before the file is checked, so a second call for the same
        // photo gives null.
        File photo = takePendingPhoto(activity);
        if (photo == null) {
            return null;
        }
        // The rotation is done on the file before its path is handed out, so everyone reading that
        // path later sees the upright image.
        BitmapTransformer.normalizeImageRotation(photo.getAbsolutePath(), MAX_WIDTH, MAX_HEIGHT);
        return Uri.parse(photo.getAbsolutePath());
    }

    /**
     * Passes the result of a web page's file chooser to the page.
     *
     * @return true when the result was the chooser's (request code 100) and has been given to the
     * callback; false leaves the callback waiting
     */
    public static boolean handleFileChooserActivityResult(Activity activity, int requestCode, int resultCode, Intent intent,
                                                          ValueCallback<Uri[]> filePathCallback) {
        // Results for other request codes, or with no waiting page callback, are left to the
        // caller's own handling.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return false;
        }

        Uri result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getData() != null && !isPendingPhotoUri(activity, intent.getData())) {
                // The page reads the picked content itself.
                result = intent.getData();
            } else {
                File photo = takePendingPhoto(activity);
                if (photo != null) {
                    BitmapTransformer.normalizeImageRotation(photo.getAbsolutePath(), MAX_WIDTH, MAX_HEIGHT);
                    // Unlike getImage, which returns Uri.parse of the bare path, the page is given
                    // a file Uri built by Uri.fromFile.
                    result = Uri.fromFile(photo);
                }
            }
        }
        // Whenever true is returned the callback has been answered once, with a one-element array,
        // or with null when the chooser was cancelled or no photo was found.
        filePathCallback.onReceiveValue(result != null ? new Uri[]{result} : null);
        return true;
    }

    /**
     * Decodes a photo or picked image (a path, file or content Uri), scaled down to at most
     * 2048x1536 and turned upright.
     *
     * @return the bitmap, or null when it cannot be read
     */
    public static Bitmap openCameraFileAsBitmap(Uri fileUri) {
        if (fileUri == null) {
            return null;
        }

        String scheme = fileUri.getScheme();
        // Uris made by Uri.parse(path), as returned by handleActivityResult and getImage, have no
        // scheme and are read as files, and so are file Uris.
        if (scheme == null || "file".equals(scheme)) {
            return BitmapTransformer.getSizedBitmap(fileUri.getPath());
        }

        // Content from another app cannot be read as a path; it is decoded from its stream.
        Context context = ApplicationDelegate.getContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, fileUri, options);
        // If the stream cannot be opened or decoded, the width or height is left at zero or below,
        // and null is returned without a second read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // BitmapTransformer picks the sample size from these bounds and the 2048x1536 limit. The
        // stream is then opened again, because the first pass used it up.
        options.inSampleSize = BitmapTransformer.calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
        options.inJustDecodeBounds = false;
        return decodeStream(context, fileUri, options);
    }

    // ====================================
    // helpers
    // ====================================

    private static Intent buildChooserIntent(Activity activity) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooser = Intent.createChooser(galleryIntent, activity.getString(R.string.camera_handler_chooser_title));
        List<Intent> cameraIntents = buildCameraIntents(activity);
        // When there is no camera app, or no photo file could be made, the chooser offers the
        // gallery alone.
        if (!cameraIntents.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[cameraIntents.size()]));
        }
        return chooser;
    }

    /**
     * One intent per camera app, each told to write to the same new photo file.
     */
    private static List<Intent> buildCameraIntents(Activity activity) {
        List<Intent> intents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameras = activity.getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameras == null || cameras.isEmpty()) {
            return intents;
        }

        // One file is made for all cameras, and whichever app the user picks writes into it.
        File photo = createPhotoFile(activity);
        if (photo == null) {
            return intents;
        }
        Uri output = getShareableUri(activity, photo);
        // The path is recorded now, before the user picks anything, so the result methods can find
        // it, and a later openCamera replaces it.
        getPreferences(activity).edit().putString(KEY_PENDING_PHOTO_PATH, photo.getAbsolutePath()).apply();

        for (ResolveInfo camera : cameras) {
            String packageName = camera.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            // Each copy names one camera activity explicitly, so the chooser lists every camera
            // app as its own entry.
            intent.setComponent(new ComponentName(packageName, camera.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Only content Uris need grants, and a file Uri, used when there is no FileProvider,
            // carries none.
            if ("content".equals(output.getScheme())) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Besides the intent flags, each camera package is also granted the Uri directly,
                // so write access holds whichever chooser entry is started.
                activity.grantUriPermission(packageName, output,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intents.add(intent);
        }
        return intents;
    }

    /**
     * A new, empty file in the app's pictures folder (on external storage when there is one).
     */
    private static File createPhotoFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            // Without external storage, the photo goes to a camera folder under the app's private
            // files directory.
            directory = new File(context.getFilesDir(), "camera");
        }
        // mkdirs is tried only when the folder is missing, and if it fails the error is logged and
        // no file is made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            CCLogger.error(TAG, "createPhotoFile", "cannot make the folder " + directory);
            return null;
        }

        // Locale.US keeps the timestamp's digits ASCII. createTempFile puts random characters
        // between the name and ".jpg", so two photos taken in the same second still get separate
        // files.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            return File.createTempFile(name, ".jpg", directory);
        } catch (IOException e) {
            CCLogger.error(TAG, "createPhotoFile", "cannot make a photo file", e);
            return null;
        }
    }

    /**
     * The content Uri of the app's FileProvider for the file, or a file Uri when the manifest
     * declares no such provider.
     */
    private static Uri getShareableUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "getShareableUri", "no file provider for " + file + ", using a file uri");
            return Uri.fromFile(file);
        }
    }

    /**
     * Some camera apps answer with the output Uri as data; that is the photo, not a gallery pick.
     */
    private static boolean isPendingPhotoUri(Context context, Uri uri) {
        String pendingPath = getPreferences(context).getString(KEY_PENDING_PHOTO_PATH, null);
        // With no recorded path, every data Uri counts as a gallery pick.
        if (TextUtils.isEmpty(pendingPath)) {
            return false;
        }
        File pending = new File(pendingPath);
        // Both forms are compared because the camera may echo either the file Uri or the
        // FileProvider Uri it was given.
        return uri.equals(Uri.fromFile(pending)) || uri.equals(getShareableUri(context, pending));
    }

    /**
     * Takes the file the last camera intent was to write to (it is forgotten afterwards).
     *
     * @return the file, or null when there is none or the camera left it empty (it is then
     * deleted)
     */
    private static File takePendingPhoto(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String path = preferences.getString(KEY_PENDING_PHOTO_PATH, null);
        preferences.edit().remove(KEY_PENDING_PHOTO_PATH).apply();
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File photo = new File(path);
        // createTempFile leaves the file empty, so zero bytes means the camera never wrote to it,
        // and such a file is deleted and treated as no photo.
        if (!photo.isFile() || photo.length() == 0) {
            if (photo.exists() && !photo.delete()) {
                CCLogger.warn(TAG, "takePendingPhoto", "cannot delete the empty photo file " + path);
            }
            return null;
        }
        return photo;
    }

    /**
     * The application context is used so the stored path does not depend on which activity asks.
     */
    private static SharedPreferences getPreferences(Context context) {
        // The path is kept in preferences because the activity may be recreated while the camera
        // app is in front.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens, decodes and always closes the stream. When inJustDecodeBounds is set, the result is
     * null and only options is filled in.
     */
    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
        } catch (IOException e) {
            CCLogger.error(TAG, "openCameraFileAsBitmap", "cannot read " + uri, e);
            return null;
        } catch (SecurityException e) {
            CCLogger.error(TAG, "openCameraFileAsBitmap", "no access to " + uri, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
