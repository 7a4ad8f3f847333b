/*
 * Runs on a background Looper and downloads image assets one request at a time. The manager sends
 * ImageMessages, which are turned into LoadableRequests on a queue unless a download with the same
 * URL and inflate flag is already active. next() takes one queued request, prepares a temp file
 * next to the asset path and starts an async HTTP fetch. The fetch's callbacks save the data, post
 * a ResultMessage or a failing RequestStatus to callbackHandler, drop the request from
 * activeDownloads and call next() again. activeDownloads is shared between the looper thread and
 * those callbacks, so it is a synchronized set.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class ImageRequestConsumer extends Handler {

    private final static String TAG = ImageRequestConsumer.class.getSimpleName();

    /**
     * Unbounded LinkedBlockingQueue, so add only fails in extreme cases such as exceeding
     * Integer.MAX_VALUE entries.
     */
    private final BlockingQueue<LoadableRequest> queue;
    private Handler callbackHandler;

    private final boolean DEBUG = false;
    private AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Requests whose HTTP fetch has started (added in didStartRequest) and not yet been cleared.
     * It is used only to suppress duplicate enqueues.
     */
    private final Set<LoadableRequest> activeDownloads = Collections.synchronizedSet(new HashSet<LoadableRequest>()); 
    
    
    public ImageRequestConsumer(Looper looper) {
        super(looper);
        
        queue = new LinkedBlockingQueue<LoadableRequest>();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        // msg.obj must be an ImageMessage; any other payload throws ClassCastException.
        ImageMessage handled = (ImageMessage) msg.obj;
        
        enqueueRequest(handled.loadable, handled.processor, handled.inflateBitmap);
    }

    protected void enqueueRequest(ILoadable loadable, IDrawableProcessor processor, boolean inflateBitmap) {
        
        boolean shouldSkipEnqueue = false;
        
        // Iterating a synchronizedSet requires holding its monitor, or a concurrent add or remove
        // from an HTTP callback could throw ConcurrentModificationException.
        synchronized (activeDownloads) {
            for (LoadableRequest activeDownloadsLoadable : activeDownloads) {
                // The duplicate key is URL plus inflate flag. Two requests for the same URL, one
                // inflating and one not, are both queued. Only active downloads are checked, so
                // two identical requests still waiting in the queue are both kept.
                if (activeDownloadsLoadable.getLoadable().getAssetUrl().equals(loadable.getAssetUrl()) &&
                        activeDownloadsLoadable.isInflateBitmap() == inflateBitmap) {
                    shouldSkipEnqueue = true;
                    break;
                }
            }
        }
        
        if (!shouldSkipEnqueue) {
            LoadableRequest request = new LoadableRequest(loadable, processor);
            request.setInflateBitmap(inflateBitmap);
            
            if (! queue.add(request)) {
                CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
    
                if (loadable != null) {
                    loadable.didFinishLoad(false);
                }
            }
        }

        // Called even when the request was skipped, so the queue keeps draining.
        next();
    }

    private void next() {
        int taskCount = runningTasks.incrementAndGet();
        
        if (taskCount >= 1) {
            runningTasks.decrementAndGet();
        }
        
        final LoadableRequest request;
        
        try {
            // Checking isEmpty first keeps take() from blocking the looper thread when there is
            // nothing to do.
            if (queue.isEmpty()) {
                return;
            }
            request = queue.take();
        }
        catch (InterruptedException e) {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            return;
        }
        
        final ILoadable loadable = request.getLoadable();
        
        if (loadable != null) {
            
            
            // For an asset path "img/a.png" the temp path is "img/a.png.tmp".
            final String temp = getTempPathForFile(loadable.getAssetPath());
           
            final File localFile = new File(temp);
            // getParentFile is null when the path has no directory part. Such a request is dropped
            // without a callback to the loadable.
            if (localFile.getParentFile() == null) {
                CCLogger.error(TAG, "next", String.format("failed to get local file. File will not be dowloaded. loadable=%s, temp=%s",
                        loadable, temp));
            }
            else {
                localFile.getParentFile().mkdirs();
                try {
                    // createNewFile returns false without throwing when the file already exists,
                    // so only real I/O failures take the catch branch.
                    localFile.createNewFile();
                }
                catch (IOException e) {
                    CCLogger.error(TAG, "next", "failed to create temp file.  File will not be downloaded. loadable=" + loadable);
    
                    loadable.didFinishLoad(false);
                    clear(request);
                    return;
                }
                
                String assetUrl = loadable.getAssetUrl();

                
                CompassHttpClient.getInstance().getFileAsync(
                        assetUrl,
                        null,
                        new HttpClientResultCallback<byte[]>() {
                            @Override
                            public void didStartRequest() {
                                // The duplicate window opens only once the request actually
                                // starts, not when it is queued.
                                activeDownloads.add(request);
                            }

                            @Override
                            public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] originalContent) {
                                boolean alreadyExists = new File(loadable.getAssetPath()).exists();
                                
                                try {
                                    // Because of ||, saveDataToFile runs only when the asset file
                                    // does not exist yet. Either branch posts a success message.
                                    if (alreadyExists || FilesystemUtil.saveDataToFile(originalContent, loadable.getAssetPath()) == null) {
                                        sendSuccessMessageToUi(request);
                                    }
                                    else {
                                        sendSuccessMessageToUi(request);
                                    }
                                }
                                catch (Exception e) {
                                }
                                
                                // The request leaves the active set before the next queued request
                                // is started.
                                clear(request);
                                runningTasks.decrementAndGet();
                                next();
                            }

                            @Override
                            public void didFinishWithError(HubError e) {
                                if ("Forbidden".equals(e.getMessage())) {
                                    CCLogger.error(
                                            TAG,
                                            "next",
                                            String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, assetUrl = %s]. Error message = %s]", 
                                                    e, assetUrl, e.getHubErrorMessage()));
                                } else {
                                    CCLogger.error(
                                            TAG,
                                            "next",
                                            String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s,  assetUrl = %s]. Error message = %s]",
                                                    e, assetUrl, e.getHubErrorMessage()));
                                }
    
                                // A failure is reported as a RequestStatus with "fail", which the
                                // manager turns into didFailLoad on the loadable.
                                runningTasks.decrementAndGet();
                                sendRequestFailToUi(request);
                                clear(request);
                                next();
                            }
                        }
                );
            }            
        }
    }
    
    /**
     * With inflateBitmap set, the saved file is decoded into a Bitmap here, off the UI thread.
     * Otherwise bitmapExpected is cleared so the manager does not warn about the missing bitmap.
     * If no callback handler is set yet, the result is dropped.
     */
    private void sendSuccessMessageToUi(LoadableRequest request) {
        ResultMessage result = new ResultMessage();
        
        if (request.isInflateBitmap()) {
            result.bitmap = new LocalLoadableProvider().bitmapFromLoadable(request.getLoadable(), true);
        }
        else {
            result.bitmapExpected = false;
        }
        
        result.request = request;
        
        Message success = Message.obtain();
        success.obj = result; 
        
        if (callbackHandler != null) {
            callbackHandler.sendMessage(success);
        }
    }
    
    private void sendRequestFailToUi(LoadableRequest request) {
        RequestStatus requestStatus = new RequestStatus();
        requestStatus.request = request;
        requestStatus.status = "fail";
        
        Message success = Message.obtain();
        success.obj = requestStatus; 
        
        if (callbackHandler != null) {
            callbackHandler.sendMessage(success);
        }
    }
    
    private String getTempPathForFile(String realPath) {
        return realPath + ".tmp";
    }
    
    /**
     * Returns true only if the request was in the active set. LoadableRequest compares by
     * identity, so only the same instance is removed.
     */
    public boolean clear(LoadableRequest request) {
        return activeDownloads.remove(request);
    }
    
    /**
     * Set by ImageRequestManager from the UI thread once an Activity context is given.
     */
    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
