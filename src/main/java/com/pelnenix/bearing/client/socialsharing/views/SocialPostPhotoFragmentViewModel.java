/*
 * Holds the selected photo's Uri and its thumbnail for data binding. The image and the empty photo
 * box have opposite visibility, both decided only by whether a Uri is set, so exactly one of them
 * shows.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.client.util.BitmapTransformer;

/**
 * View Model pojo with data for the {@link SocialPostPhotoFragment}
 */
public class SocialPostPhotoFragmentViewModel extends BaseObservable {

    private Uri uri;
    private Bitmap thumbnail;

    @Bindable
    public int getImageVisibility () {
        return uri == null ? View.GONE : View.VISIBLE;
    }

    @Bindable
    public int getPhotoBoxVisibility () {
        return uri == null ? View.VISIBLE : View.GONE;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        // The thumbnail is rebuilt from the new Uri before the bound properties are notified, so
        // observers read a matching Uri and thumbnail. Passing null makes hasPhoto false.
        thumbnail = BitmapTransformer.getThumbnail(uri);
        notifyPropertyChanged(23);
        notifyPropertyChanged(8);
        notifyPropertyChanged(15);
    }

    public boolean hasPhoto() {
        return getUri() != null;
    }
}
