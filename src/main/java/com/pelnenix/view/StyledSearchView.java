package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import java.lang.reflect.Field;

/**
 * A SearchView that will update its text color and its hint text color to match
 * the local tint color. If no tint color is returned, default values will be used.
 *
 * The cursor drawable will be set to the styled cursor drawable if it is a valid resource
 */
public class StyledSearchView extends SearchView implements IThemeable {

    /**
     * Tag passed to CCLogger so reflection failures in updateCursorDrawable can be traced to this
     * class.
     */
    private static final String TAG = StyledSearchView.class.getSimpleName();

    /**
     * Maps style constants to resource ids; stays null only if StyleManager.initializeStyle
     * returns null, in which case every refresh is skipped.
     */
    protected SparseArray<Integer> styleValues;

    public StyledSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Style specific initialization: styleable attribute index -> style constant.
        final SparseArray<Integer> style = new SparseArray<>();
        style.put(1, StyleConstants.TINT_COLOR);
        style.put(0, StyleConstants.DRAWABLE_CURSOR);

        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView),
                this, style);

        // Runs in the constructor after super(), because the inner search text view is only found
        // once SearchView has inflated its own layout.
        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children of the SearchView exist by now, so the close button, text and cursor can be
        // styled.
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Expanding as an action view can reset the inner views, so the tint is applied again.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() == true) {
            return;
        }

        if (styleValues == null) {
            return;
        }

        // Each step returns early on its own when its style value is missing, so a missing tint
        // does not block the cursor step.
        updateSearchTextColor();
        updateCloseButton();
        updateCursorDrawable();
    }

    @Override
    public void setThemedImage(Drawable image) {
        // not implemented
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }

    private void updateCloseButton() {

        final Resources resources = getResources();
        if (resources == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }

        // ensure the search view close button always receives the proper tint by getting
        // the imageView inside the SearchView, and setting it's colorFilter whenever the color changes.
        final int color = resources.getColor(styleValues.get(StyleConstants.TINT_COLOR));
        // The close button id comes from the com.facebook.react R class; if findViewById returns
        // null, the cast passes and the getDrawable call throws.
        final ImageView mCloseButton = (ImageView) findViewById(com.facebook.react.R.id.search_close_btn);
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        if (mCloseButton.getDrawable() != null) {
            // Only the current drawable gets the filter; a drawable set later needs this method to
            // run again.
            mCloseButton.getDrawable().setColorFilter(colorFilter);
        }
    }

    private void updateSearchTextColor() {
        final Resources resources = getResources();
        if (resources == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }

        // get the edit text from the search view, and compare its hint text color to
        // the tint color
        final int color = resources.getColor(styleValues.get(StyleConstants.TINT_COLOR));
        final SearchAutoComplete mSearchSrcTextView = (SearchAutoComplete) findViewById(com.facebook.react.R.id.search_src_text);

        // Both hint and text take the same tint color; the checks avoid redundant setter calls.
        if (mSearchSrcTextView.getCurrentHintTextColor() != color) {
            mSearchSrcTextView.setHintTextColor(color);
        }

        if (mSearchSrcTextView.getCurrentTextColor() != color) {
            mSearchSrcTextView.setTextColor(color);
        }
    }

    private void updateCursorDrawable() {
        if (styleValues != null && styleValues.get(StyleConstants.DRAWABLE_CURSOR) != null
                && styleValues.get(StyleConstants.DRAWABLE_CURSOR) > 0) {
            try {
                final SearchAutoComplete mSearchSrcTextView = (SearchAutoComplete) findViewById(com.facebook.react.R.id.search_src_text);

                // use reflection to set the cursor drawable res
                final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(mSearchSrcTextView, styleValues.get(StyleConstants.DRAWABLE_CURSOR));
            }
            catch (Exception e) {
                CCLogger.warn(TAG, "updateCursorDrawable", "Failed to set cursor drawable using reflection.");
            }
        }
    }

    private void initializeOnTextChangeListener() {
        final SearchAutoComplete mSearchSrcTextView = (SearchAutoComplete) findViewById(com.facebook.react.R.id.search_src_text);
        mSearchSrcTextView.addTextChangedListener(mTextWatcher);
    }

    /**
     * Field initializers run after super() returns and before the constructor body, so
     * mTextWatcher is already set when initializeOnTextChangeListener registers it.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        // Starts true so the first non-empty text tints the close button; reset to true whenever
        // the text is cleared.
        boolean needsUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {}

        // tint the close button once the text becomes non-empty (if it has not
        // already been done), and keep the text colors in sync
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {

            // Clearing the text re-arms the close-button tint, so the next typed character applies
            // it again.
            if (TextUtils.isEmpty(s)) {
                needsUpdate = true;
            }
            else if (needsUpdate) {
                updateCloseButton();
                needsUpdate = false;
            }

            // Runs on every change, but it only writes a color when the current color differs from
            // the tint.
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

}
