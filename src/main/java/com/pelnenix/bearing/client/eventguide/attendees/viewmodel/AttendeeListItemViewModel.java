/*
 * Wraps one attendee for binding a list row. It builds the display name, hides views whose text is
 * empty, and picks either a bundled round default avatar or an image loaded through ImageLoader.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class AttendeeListItemViewModel {

    public Attendee attendee;

    /**
     * Stores the given attendee as is, with no checks, so every row gets its own instance.
     */
    public static AttendeeListItemViewModel newInstance(Attendee attendee) {
        AttendeeListItemViewModel viewModel = new AttendeeListItemViewModel();
        viewModel.attendee = attendee;
        return viewModel;
    }

    /**
     * Static, so a binding can call it without an instance. A null or empty URI, or one equal to
     * the fixed URI on the next line, shows default_avatar_round. Because TextUtils.isEmpty
     * handles null first, equals never runs on null.
     */
    public static void loadAvatarImage(RoundedLoadableImageView imageView, String avatarUri) {
        if (TextUtils.isEmpty(avatarUri) || avatarUri.equals("https://accounts.eventapp.example/assets/user-profiles/avatar.png")) {
            imageView.setImageResource(R.drawable.default_avatar_round);
        } else {
            ImageLoader.loadImage(imageView, avatarUri);
        }
    }

    /**
     * Null and empty both give GONE, which collapses the view instead of leaving a blank gap. For
     * example, "" gives GONE and "A" gives VISIBLE.
     */
    public int getTextViewVisibility(String text) {
        return TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
    }

    public String getAttendeeName() {
        // Passes first name, last name and suffix, with null in the third slot; the formatting
        // itself is left to FullName.toString.
        return new FullName(attendee.getFirstName(), attendee.getLastName(), null, attendee.getSuffix(), 200).toString();
    }
}
