/*
 * Adds an initials text view to the pending-image layout; it is looked up with the image view and
 * progress bar once inflation finishes, and callers read it through its getter.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * PendingImageLayout that also has a TextView for initials.
 */
public class PersonAvatarPendingImageLayout extends PendingImageLayout {

    private TextView defaultInitials;

    public PersonAvatarPendingImageLayout(final Context context) {
        super(context);
    }

    public PersonAvatarPendingImageLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonAvatarPendingImageLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        // The parent lookup runs first so the image view and progress bar fields are still set;
        // until inflation finishes, the initials getter returns null.
        super.findViews();
        defaultInitials = (TextView) findViewById(R.id.default_person_initials);
    }

    /**
     * @return the {@link TextView} that loads in the initials.
     */
    public TextView getInitialsTextView() {
        return defaultInitials;
    }
}
