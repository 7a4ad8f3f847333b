/*
 * Gets a PDF asset into a file under the event asset directory and hands its path to a subclass
 * through onAssetReady. If the file is missing or empty, it downloads it first. It calls
 * onAssetNotPDF instead when the relative path does not end in ".pdf" or the response's content
 * type is neither PDF nor octet-stream. open drives downloadAsset: a true result means the file is
 * already on disk, so open fires the callback at once; false means a download has started
 * asynchronously or the asset was already routed elsewhere. A shared canceled flag, set by
 * cancelling the progress dialog, suppresses both callbacks.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfOpenManager {

    private static final String TAG = PdfOpenManager.class.getSimpleName();
    private final boolean DEBUG = false;
    private final String url;
    /**
     * Appended to the event asset root to form the local file path, and its ".pdf" suffix decides
     * whether a download is attempted at all.
     */
    private final String relativePath;
    private ThemedProgressDialogFragment progressDialogFragment;
    /**
     * Only gates the callbacks; cancelling does not stop the HTTP request, and a PDF response is
     * still written to disk.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();

    public PdfOpenManager(Asset pdfAsset) {
        url = pdfAsset.getAssetUrl();
        relativePath = pdfAsset.getAssetPath();
    }

    /**
     * The relative path is derived from the URL itself, so both fields depend on the one string.
     */
    public PdfOpenManager(String url) {
        this.url = url;
        ILoadable pdfLoadable = new ListLoadable(url);
        relativePath = pdfLoadable.getAssetPath();
    }

    /**
     * Returns true only when a non-empty file already exists; every other path returns false,
     * including the async download whose result arrives later through the callbacks.
     */
    protected boolean downloadAsset(Context context) {
        if (TextUtils.isEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset",
                    "cannot download event without asset path.");
            return false;
        }

        // For a relativePath of "docs/map.pdf" this gives "<event asset root>/docs/map.pdf", the
        // same string open recomputes.
        final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
        File assetTempFile = new File(assetDownloadPath);
        // see if the asset exists.  If it doesn't, try to download it first.
        if (!assetTempFile.exists() || assetTempFile.length() <= 0) {

            // A progress dialog can only be shown on a FragmentActivity; for other contexts the
            // dialog field stays as it was, so the later dismiss checks usually find null.
            if (context instanceof FragmentActivity) {
                // mostly for displaying spinny wheel
                {

                    progressDialogFragment = new ThemedProgressDialogFragment();
                    progressDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            canceled.set(true);
                        }
                    });
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    progressDialogFragment.setTitle(context.getString(R.string.dialog_downloading));
                    progressDialogFragment.show(fm, "progress_indicator");
                }
            }
            // The suffix test is case-sensitive, so "guide.PDF" skips the download and goes
            // straight to onAssetNotPDF.
            if (relativePath.endsWith(".pdf")) {
                Map<String, String> newHeaders = new HashMap<>();
                newHeaders.put("Accept", "application/pdf");
                CompassHttpClient.getInstance().getFileAsync(url,
                        newHeaders,
                        new HttpClientResultCallback<byte[]>() {

                            @Override
                            public void didStartRequest() {
                            }

                            @Override
                            public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] response) {
                                if (isContentTypePDF(headers)) {
                                    // The save happens before the cancel check, so a cancelled
                                    // download still leaves the file for the next open to find.
                                    FilesystemUtil.saveDataToFile(response, assetDownloadPath);

                                    if (!canceled.get()) {
                                        onAssetReady(assetDownloadPath);
                                    }
                                } else {
                                    if (!canceled.get()) {
                                        onAssetNotPDF();
                                    }
                                }

                                if (progressDialogFragment != null) {
                                    progressDialogFragment.dismissAllowingStateLoss();
                                }
                            }

                            @Override
                            public void didFinishWithError(HubError error) {
                                // On failure neither callback runs, and the toast appears even if
                                // the user cancelled.
                                final String message = context.getString(R.string.file_download_failure);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                                CCLogger.error(TAG, "downloadAsset",
                                        String.format("HttpClientResultCallback.didFinishWithError: Error occurred in downloading url = %s, Error message = %s",
                                                url, error.getHubErrorMessage()), new Throwable(error.getMessage()));

                                if (progressDialogFragment != null) {
                                    progressDialogFragment.dismissAllowingStateLoss();
                                }
                            }
                        });
            } else {
                //this isn't a PDF, we won't attempt to download it.
                if (!canceled.get()) {
                    onAssetNotPDF();
                }
                if (progressDialogFragment != null) {
                    progressDialogFragment.dismissAllowingStateLoss();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only the first Content-Type value is checked, after lowercasing; "Application/PDF;
     * charset=binary" passes, and so does "application/octet-stream".
     */
    private boolean isContentTypePDF(HttpHeaders headers) {
        List<String> contentTypeHeaders = headers.get("Content-Type");
        if (contentTypeHeaders != null) {
            String contentType = contentTypeHeaders.get(0);
            if (contentType != null && (
                    contentType.toLowerCase().contains("application/octet-stream") ||
                            contentType.toLowerCase().contains("application/pdf"))) {
                return true;
            }
        }

        return false;
    }

    public abstract void onAssetReady(String assetDownloadPath);

    public abstract void onAssetNotPDF();

    public void open(Context context) {
        // With a cached file the callback runs synchronously on the caller's thread, unlike the
        // download path.
        if (downloadAsset(context)) {
            final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            if (!canceled.get()) {
                onAssetReady(assetDownloadPath);
            }
        }

    }
}
