package com.pelnenix.arch.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Model class that observes a content {@link Uri} through a {@link ContentObserver} and,
 * optionally, local broadcasts.
 */
public class ObservedViewModel<D> extends ViewModel<D>{
    public static final String TAG = ObservedViewModel.class.getSimpleName();

    protected boolean enableReloadWhenContentChanged = false;
    protected boolean contentChanged = false;

    protected ContentObserver contentObserver;
    protected BroadcastReceiver broadcastReceiver;

    private Uri observedUri;

    /**
     * Registration happens on every call, so setting a second URI adds another registration of the
     * same observer rather than replacing the first.
     */
    public void setObservedUri(Uri observedUri) {
        this.observedUri = observedUri;
        registerBroadcastReceiverAndContentObserver();
    }

    public void setEnableReloadWhenContentChanged(boolean enabled) {
        enableReloadWhenContentChanged = enabled;
    }

    protected IntentFilter getBroadcastIntentFilter() {
        // Return null if the derived class is not using any broadcast,
        // else it should return the proper IntentFilter
        return null;
    }

    private void registerBroadcastReceiverAndContentObserver() {
        // An empty URI string is skipped so the resolver is never asked to watch it.
        if(observedUri != null && !TextUtils.isEmpty(observedUri.toString())) {
            try {
                // Add watcher to the observed URI
                ApplicationDelegate.getContext().getContentResolver()
                        .registerContentObserver(observedUri, false, getContentObserver());
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "registerBroadcastReceiverAndContentObserver", String.format("Invalid Uri(%s) used for observer", observedUri), e);
            }
        }


        //Register local broadcast receiver
        IntentFilter filter = getBroadcastIntentFilter();
        // A null filter from a subclass means no broadcast receiver is ever created or registered.
        if (filter != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(getBroadcastReceiver(), filter);
        }
    }

    private ContentObserver getContentObserver() {
        if (contentObserver == null) {
            // The Handler binds to the calling thread's looper, so this must be created on a
            // thread that has one; onChange is then delivered on that thread.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);
                    onContentChanged();
                }
            };
        }
        return contentObserver;
    }

    private BroadcastReceiver getBroadcastReceiver() {
        if(broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceived(context, intent);
                }
            };
        }
        return broadcastReceiver;
    }

    private void unregisterBroadcastReceiverAndContentObserver() {
        // The observer is kept after unregistering so a later setObservedUri reuses the same
        // instance.
        if (contentObserver != null) {
            ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }

        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            // Clearing the receiver makes a later registration create a fresh one.
            broadcastReceiver = null;
        }
    }

    /**
     * Called when the observed URI changes; sets the {@link #contentChanged} flag. The flag is
     * reset to false in {@link #onCleared()}. Derived classes can override this method.
     */
    protected void onContentChanged() {
        contentChanged = true;
    }

    /**
     * Similar to {@link #onContentChanged()} this method is intended to be used when derived class
     * wants to register for the broadcast. Derived class can override this method to handle any broadcast
     * it wants to, based on the {@link #getBroadcastIntentFilter()}.
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
        // Does nothing by default.
    }

    @Override
    public void onCleared() {
        super.onCleared();

        //Unregister content observer and broadcast receiver
        this.unregisterBroadcastReceiverAndContentObserver();
        // Reset after unregistering so no further change notification can set the flag again.
        contentChanged = false;
    }
}
