/*
 * Picks a grid or full-screen page from the "galleryMode" extra and adds it to R.id.container,
 * passing all intent extras on as its arguments.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The gallery ({@code nx://gallery}): with {@code galleryMode=GRID} all photos of an item as a grid
 * ({@link GalleryGridFragment}), otherwise the photo "currentPhoto" full screen
 * ({@link FullScreenImageFragment}). The intent's extras are the page's arguments.
 */
public class GalleryDispatchActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the page, so it is added only on first
        // creation to avoid a duplicate.
        if (savedInstanceState == null) {
            // Any value that does not resolve to GRID, including a missing extra, opens the
            // full-screen page.
            Fragment page = GalleryMode.GRID == GalleryMode.fromString(getIntent().getStringExtra("galleryMode"))
                    ? new GalleryGridFragment() : new FullScreenImageFragment();
            page.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
        }
    }
}
