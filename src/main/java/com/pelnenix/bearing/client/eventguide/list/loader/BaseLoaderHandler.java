/*
 * Abstract loader callbacks that forward each finished load result and each reset to an
 * FTSCallback, while subclasses supply the loader ID and decide whether an existing
 * BaseModelLoader can be restored.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class BaseLoaderHandler<T> implements Parcelable, LoaderManager.LoaderCallbacks<T> {

    private FTSCallback callback;
    private Context context;

    public BaseLoaderHandler(Context context, FTSCallback callback){
        this.callback = callback;
        this.context = context;
    }

    public BaseLoaderHandler(FTSCallback callback){
        this.callback = callback;
    }

    /**
     * Reads nothing from the parcel, so both callback and context stay null until setCallback and
     * setContext are called.
     */
    public BaseLoaderHandler(Parcel in){
    }

    public void setContext(Context newContext){
        context = newContext;
    }

    protected Context getContext(){
        return context;
    }

    public abstract int getLoaderID();

    public abstract boolean restoreLoader(BaseModelLoader loader);

    public void setCallback(FTSCallback callback){
        this.callback = callback;
    }

    @Override
    public void onLoadFinished(Loader<T> cursorLoader, T cursor){
        // With a null callback the result is dropped, and no error is raised.
        if(callback != null){
            callback.onLoaderResult(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<T> cursorLoader){
        if(callback != null){
            callback.onLoaderReset();
        }
    }
}
