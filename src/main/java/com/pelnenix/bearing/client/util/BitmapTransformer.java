/*
 * Loads image files as bitmaps scaled to fit a bound and turned upright according to their EXIF
 * orientation. getSizedBitmap(path, maxWidth, maxHeight) is the core path. It does a bounds-only
 * decode, picks a power-of-two sample size with calculateInSampleSize, does the full decode, then
 * calls getRotatedBitmap. getRotatedBitmap tries a RenderScript kernel and falls back to a Matrix
 * copy guarded by a memory check. The public helpers either choose the bounds (fixed size,
 * thumbnail, screen width) or, like normalizeImageRotation, write the upright result back to disk.
 * getPathForGalleryImage turns a picked gallery Uri into a file path for them.
 */
package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.rs.ScriptC_rotator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.MemoryChecker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapTransformer {

	private static final String TAG = BitmapTransformer.class.getSimpleName();

	public BitmapTransformer() {

	}

    private static int getRotation(String path) {
        // Returns clockwise degrees from the EXIF tag; a file without the tag reads as normal and
        // gives 0.
        int result = 0;

        try {
            final ExifInterface exifInterface = new ExifInterface(path);
            final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Orientation values other than the four listed, such as mirrored ones, leave the
            // result at 0, and so does an unreadable file.
            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    result = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", path));
        }

        return result;
    }

    private static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        // A rotation of 0 returns the input bitmap as is. For any other angle the caller must use
        // the returned bitmap, because the input is recycled whenever a rotated copy is made.
        if (degrees != 0) {
            try {
                final RenderScript rs = RenderScript.create(ApplicationDelegate.getContext());
                final ScriptC_rotator rotator = new ScriptC_rotator(rs);
                rotator.set_inWidth(bitmap.getWidth());
                rotator.set_inHeight(bitmap.getHeight());

                // Output width and height are swapped for 90 and 270 and kept for a 180 rotation.
                final int outWidth = degrees == 180 ? bitmap.getWidth() : bitmap.getHeight();
                final int outHeight = degrees == 180 ? bitmap.getHeight() : bitmap.getWidth();
                Bitmap.Config config = bitmap.getConfig();

                // The source goes to the script as a global next to its width and height, while
                // the output allocation wraps the target bitmap created below.
                Allocation ain = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                rotator.set_inImage(ain);

                final Bitmap target = Bitmap.createBitmap(outWidth, outHeight, config);

                final Allocation aout = Allocation.createFromBitmap(rs, target, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                switch (degrees) {
                    case 90:
                        rotator.forEach_rotate_270_clockwise(aout, aout);
                        break;
                    case 180:
                        rotator.forEach_rotate_180(aout, aout);
                        break;
                    case 270:
                        rotator.forEach_rotate_90_clockwise(aout, aout);
                        break;
                }

                // Copies the script's output into the target bitmap; the RenderScript context is
                // destroyed before the source is recycled.
                aout.copyTo(target);
                rs.destroy();
                bitmap.recycle(); // free up the original now that the rotated copy exists
                bitmap = target;
            } catch (Exception e) {
                CCLogger.warn(TAG, "getRotatedBitmap", "Renderscript Error - " + e.getMessage());
                // The original bitmap is recycled only after success, so the fallback can still use it.
                bitmap = rotateBitmapInMemory(bitmap, degrees);
            }
        }

        return bitmap;
    }

    private static Bitmap rotateBitmapInMemory(Bitmap bitmap, int degrees) {
        try {
            // make sure there is enough memory for the rotated copy
            MemoryChecker.canAllocateBitmap(bitmap.getWidth(), bitmap.getHeight());
        } catch (MemoryChecker.MemoryCheckError e) {
            CCLogger.warn(TAG, "getRotatedBitmap", "Unable to rotate bitmap - " + e.getMessage());
            // If the memory check fails, the image comes back unrotated rather than risking an
            // out-of-memory error.
            return bitmap;
        }

        Matrix matrix = new Matrix();
        // On Android's Matrix a positive angle rotates clockwise, which matches the EXIF degrees.
        // createBitmap with filtering then allocates the rotated copy, with width and height
        // swapped for 90 and 270.
        matrix.postRotate(degrees);
        Bitmap originalImage = bitmap;
        bitmap = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
        originalImage.recycle(); // release the original bitmap
        return bitmap;
    }

	private static Bitmap getSizedBitmap(final String path, final int maxWidth, final int maxHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		
		Bitmap result = null;
		
		if (!TextUtils.isEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight and allocates no pixels. A file
			// that cannot be decoded leaves them non-positive, and the method then returns null.
			options.inJustDecodeBounds = true;
			BitmapFactoryInstrumentation.decodeFile(path, options);

			if (options.outWidth > 0 && options.outHeight > 0) {			
				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

				// Decode bitmap with inSampleSize set
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inJustDecodeBounds = false;

                // The EXIF rotation is read from the file before the sampled decode and applied
                // afterwards, so the size check compares the unrotated dimensions.
                final int rotation = getRotation(path);
                final Bitmap sizedBitmap = BitmapFactoryInstrumentation.decodeFile(path, options);
                result = getRotatedBitmap(sizedBitmap, rotation);
			}
		}
		
		return result;
	}

    public static String getPathForGalleryImage(Activity activity ,Uri selectedImage) {
        String result = null;

        if (null != selectedImage) {
            // The path is tested, not the scheme. A document path such as "/document/image:42"
            // yields the id "42", which is looked up as a MediaStore image _ID to read the file
            // path from its DATA column.
            final String scheme = selectedImage.getPath();
            if (scheme.contains(":")) {
                final String docId = selectedImage.getPath().split(":")[1];
                final String selection = BaseColumns._ID+"=?";
                final String[] projection = { MediaStore.Images.Media.DATA };
                final String[] selectionArgs = { docId };

                final Cursor cb = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, null);
                if (cb != null) {
                    try {
                        if (cb.moveToFirst()) {
                            final int columnIndex = cb.getColumnIndexOrThrow(projection[0]);
                            result = cb.getString(columnIndex);
                        }
                    } catch (CursorIndexOutOfBoundsException e) {
                        CCLogger.error(TAG, "getPathForGalleryImage", "unable to get image from file");
                    } finally {
                        cb.close();
                    }

                }
            }
            if (null == result) {
                // Without a colon, or when the lookup finds no row, the Uri's own path is used as
                // the file path.
                result = selectedImage.getPath();
            }
        }

        return result;
    }

    public static Bitmap getSizedBitmap(String path){

        // A 4000x3000 photo has half sizes of 2000x1500, which do not exceed 2048x1536, so it is
        // decoded at full size.
        final int MAX_DIMENSION_WIDTH = 2048;
        final int MAX_DIMENSION_HEIGHT = 1536;

        return getSizedBitmap(path, MAX_DIMENSION_WIDTH, MAX_DIMENSION_HEIGHT);
    }

	public static Bitmap getThumbnail(final Uri imageUri) {
		Bitmap result = null;

		// The thumbnail bound is 200 pixels each way, but power-of-two sampling keeps both sides
		// above it. A 4000x3000 image gets sample size 8 and decodes to 500x375.
		final int THUMBNAIL_SIZE = 200;
		
		if (null != imageUri) {
			result = getSizedBitmap(imageUri.toString(), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		}
		
		return result;
	}

    public static Bitmap getThumbnail(final String imagePath) {
        final int THUMBNAIL_SIZE = 200;
        return getSizedBitmap(imagePath, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		// An image that fits both bounds gets no downsampling. Otherwise the sample size doubles
		// only while both halved sides, divided by it, stay above their bounds.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

    public static Bitmap getBitmapWithFixedDeviceWidth(String imagePath) {
        // Display.getSize gives the screen width in pixels, which becomes the width bound.
        Context context = ApplicationDelegate.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Using 0 means only the screen width limits downsampling.
        int height = 0;
        return BitmapTransformer.getSizedBitmap(imagePath, width, height);
    }

    public static void normalizeImageRotation(final String selectedPath, final int maxWidth, final int maxHeight) {
        final int rotation = getRotation(selectedPath);

        // Files with no EXIF rotation are left untouched. Others are rewritten in place as a JPEG
        // at quality 90, downsampled to the bounds and turned upright. Bitmap.compress writes no
        // EXIF orientation, so later reads of the file give 0.
        if (0 != rotation) {
            Bitmap source = getSizedBitmap(selectedPath, maxWidth, maxHeight);

            if (null != source) {
                try {
                    FileOutputStream out = new FileOutputStream(selectedPath);
                    source.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    CCLogger.error(TAG, "normalizeImageRotation", "failed to save camera picture", e);
                }
            }
        }
    }
}
