package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageLoader {
    /**
     * The weak reference keeps the loader from holding an Activity alive, so getContext can return
     * null later.
     */
    private WeakReference<Context> contextRef;
    private final ArrayList<Asset> assets = new ArrayList<Asset>();
    private String tableName;
    private String oid;
    private final ArrayList<Asset> userAssets = new ArrayList<Asset>(); // Never populated; only organizer assets are added

    public FullScreenImageLoader(Context context, String tableName, String oid)
    {
        super();
        this.tableName = tableName;
        this.oid = oid;
        setContext(context);
    }

    public FullScreenImageLoader(Context context)
    {
        this(context, null, null);
    }

    public void addAsset(Asset asset) {
        // Null assets are dropped, so the "allPhotos" list never contains null from this method.
        if (asset != null) {
            assets.add(asset);
        }
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    public void show(Asset asset) {
        if (asset != null) {
            final Bundle assetExtra = new Bundle();
            // The receiving screen gets the tapped asset as "currentPhoto", along with the
            // "allPhotos" and "userPhotos" lists.
            assetExtra.putParcelable("currentPhoto", asset);
            assetExtra.putParcelableArrayList("allPhotos", assets);
            assetExtra.putParcelableArrayList("userPhotos", userAssets);
            // If the context has been collected, the tap is silently ignored.
            if (getContext() != null) {
                navigate(tableName, oid, assetExtra);
            }
        }
    }

    public void navigate(String tableName, String oid, final Bundle assetExtra)
    {
        final CompassUriBuilder uri = new CompassUriBuilder("nx://gallery");

        if (tableName != null)
        {
            uri.appendQueryParameter("tableName", tableName);
        }

        if (oid != null)
        {
            uri.appendQueryParameter("oid", oid);
        }


        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(contextRef.get(), uri.toString());
        intent.putExtras(assetExtra);
        getContext().startActivity(intent);
    }


    public void addAllAssets(final List<Asset> assets)
    {
        // Unlike addAsset, these entries are not checked for null.
        this.assets.addAll(assets);
    }

    public void clearAllAssets()
    {
        assets.clear();
    }
}
