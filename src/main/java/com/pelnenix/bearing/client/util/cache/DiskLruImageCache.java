/*
 * Wraps DiskLruCache to store Bitmaps as compressed files keyed by string. The constructor opens
 * the cache in a directory chosen from external or internal cache storage. If that fails, the
 * cache field stays null, and every public method then skips, returns null or returns false. put
 * compresses through an editor and commits only on success. getBitmap and containsKey read through
 * snapshots that are always closed.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;

	public static final String TAG = DiskLruImageCache.class.getSimpleName();

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
							 Bitmap.CompressFormat compressFormat, int quality) {
		try {
			final File diskCacheDir = getDiskCacheDir(context, uniqueName);

			if (diskCacheDir != null) {
				// App version 1 and one value per entry, so every stream access uses index 0;
				// diskCacheSize is the byte limit.
				mDiskCache = DiskLruCache
						.open(diskCacheDir, 1, 1, diskCacheSize);
				mCompressFormat = compressFormat;
				mCompressQuality = quality;
			}

		} catch (IOException e) {
			CCLogger.error(DiskLruImageCache.TAG, "Constructor", "Error initializing cache.", e);
		}
	}

	/**
	 * Returns compress's success flag; the stream is closed even when compress throws.
	 */
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
			throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private File getDiskCacheDir(Context context, String uniqueName) {
		if (context == null) {
			CCLogger.error(TAG, "getDiskCacheDir", "Unable to get disk cache dir. Context is null.");
			return null;
		}
		final File contextCacheDir = context.getCacheDir();
		final File externalCacheDir = Utils.getExternalCacheDir(context);
		final String contextCachePath =
				contextCacheDir != null ? contextCacheDir.getPath() : null;
		final String externalCachePath =
				externalCacheDir != null ? externalCacheDir.getPath() : null;

		if (contextCachePath == null && externalCachePath == null) {
			CCLogger.error(TAG, "getDiskCacheDir",
					String.format(
							"Unable to get path for disk cache. contextCacheDir=%s, externalCacheDir=%s",
							contextCacheDir, externalCacheDir));
			return null;
		}
		// Parses as (mounted || not removable) ? external : internal. External storage is chosen
		// when it is mounted or built in, and the app cache directory otherwise.
		final String cachePath =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Utils.isExternalStorageRemovable() ? externalCachePath : contextCachePath;

		return new File(cachePath + File.separator + uniqueName);
	}

	public void put(String key, Bitmap data) {
		if (mDiskCache == null || key == null || data == null) {
			CCLogger.warn(TAG, "put",
					String.format("Skipping put. mDiskCache=%s, key=%s, data=%s",
							mDiskCache, key, data));
			return;
		}

		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				CCLogger.warn(TAG, "put", String.format("Skipping put. editor=%s",
						editor));
				return;
			}

			// On success the journal is flushed and the edit committed; otherwise the edit is
			// aborted so a half-written file never becomes an entry.
			if (writeBitmapToFile(data, editor)) {
				mDiskCache.flush();
				editor.commit();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			CCLogger.error(TAG, "put",
					String.format("Error on: image put on disk cache. key = %s, data = %s. Error message = %s",
							key, data, e.getLocalizedMessage()), e);
			// Abort failures are ignored because the original IOException is already logged.
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}

	}

	/**
	 * Returns null for a missing cache, a null key, a miss or a read error.
	 */
	public Bitmap getBitmap(String key) {

		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {

			if (mDiskCache == null || key == null) {
				return null;
			}

			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				final BufferedInputStream buffIn =
						new BufferedInputStream(in, 8192);
				// Decoding happens before the finally block closes the snapshot, which also
				// releases the underlying stream.
				bitmap= BitmapFactoryInstrumentation.decodeStream(buffIn);
				}

		} catch (IOException e) {
			CCLogger.error(TAG, "getBitmap",
					String.format("Error getting bitmap from disk cache for key = %s. Error message = %s",
							key, e.getLocalizedMessage()), e);
		} finally {
			if (snapshot != null) {
				try {
					snapshot.close();
				} catch(Exception e){}
			}
		}

		return bitmap;

	}

	/**
	 * Opens and closes a full snapshot just to test presence; a read error counts as not
	 * contained.
	 */
	public boolean containsKey(String key) {

		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		if (mDiskCache == null) {
			CCLogger.error(TAG, "containsKey",
					String.format("Unable to look up key in disk cache. Cache is not initialized. key=%s",
							key));
			return contained;
		}
		try {

			snapshot = mDiskCache.get(key);
			contained = snapshot != null;

		} catch (IOException e) {
			CCLogger.error(TAG, "containsKey",
					String.format("Error looking up key in disk cache. key = %s. Error message = %s",
							key, e.getLocalizedMessage()), e);
		} finally {
			if (snapshot != null) {
				try {
					snapshot.close();
				} catch (Exception e) {}
			}
		}

		return contained;

	}

	/**
	 * delete removes the whole cache directory; the field still refers to the deleted cache
	 * afterwards.
	 */
	public void clearCache() {
		try {
			if (mDiskCache != null) {
				mDiskCache.delete();
			}
		} catch (IOException | IllegalArgumentException e) {
			CCLogger.error(TAG, "clearCache", "Error clearing cache", e);
		}
	}
}
