/*
 * Reads the gallery's arguments for subclasses, giving null when there are no arguments.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery's pages: the photos ("allPhotos") and the item they belong to ("tableName",
 * "oid") from the arguments the gallery was opened with.
 */
public class BaseGalleryFragment extends Fragment {

    protected List<Asset> getDetailImages() {
        ArrayList<Asset> images = getArguments() != null ? getArguments().<Asset>getParcelableArrayList("allPhotos") : null;
        // Missing arguments or a missing list yield a new empty list, so callers never get null
        // photos.
        return images != null ? images : new ArrayList<Asset>();
    }

    protected String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }
}
