package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * FrameLayout with the provided main image view and a progress bar. Upon finishing load of the view, it is expected
 * for the client to call {@link #onResourceReady()} in order to toggle the visibility of the progress
 * bar and the image.
 */
public class PendingImageLayout extends FrameLayout {

    private ImageView mainImageView;
    private ProgressBar progressBar;

    public PendingImageLayout(Context context) {
        this(context, null);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Looked up once, after inflation; subclasses override this to find extra children and must
     * call the superclass version first.
     */
    protected void findViews() {
        mainImageView = (ImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(com.zenlavo.pollingsdk.R.id.progress_bar);
    }

    /**
     * Must be called once image loading has finished loading. This will
     * handle updating visibility of the image view and progress bar.
     */
    public void onResourceReady() {
        // Throws a NullPointerException if the layout has no child with either id, because
        // findViews leaves that field null.
        progressBar.setVisibility(View.GONE);
        mainImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation finishes, so looking them up any earlier would
        // store null.
        findViews();
    }

    /**
     * @return the {@link ImageView} that is expected to load the image.
     */
    public ImageView getImageView() {
        // Stays null until onFinishInflate has run.
        return mainImageView;
    }

    /**
     * @return the {@link ProgressBar} that indicates ongoing loading.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
