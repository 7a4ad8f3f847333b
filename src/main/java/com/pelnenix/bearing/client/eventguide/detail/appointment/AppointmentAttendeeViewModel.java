/*
 * Supplies display logic for one appointment attendee row. An instance wraps an
 * AppointmentAttendee for text visibility and tap handling, while the static helpers fill an
 * avatar layout and a state label from plain values. A tap turns the attendee's detail URL into an
 * activity intent and starts it. The avatar helper chooses between a remote image, initials or a
 * default drawable, and the state helper maps an invitee state to text and an icon.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

public class AppointmentAttendeeViewModel {

    public AppointmentAttendee attendee;

    public static AppointmentAttendeeViewModel newInstance(AppointmentAttendee attendee) {
        AppointmentAttendeeViewModel viewModel = new AppointmentAttendeeViewModel();
        viewModel.attendee = attendee;
        return viewModel;
    }

    public int getTextViewVisibility(String text) {
        // Null and empty text both give GONE, and any other text gives VISIBLE.
        return !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE;
    }

    public void showDetailPage(View view) {
        String detailUrl = attendee.getDetailUrl();
        // The attendee must be set. A row built without a detail URL, such as a hidden or
        // unavailable attendee, makes the tap do nothing.
        if (!TextUtils.isEmpty(detailUrl)) {
            Context context = view.getContext();
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent navIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, detailUrl);
            context.startActivity(navIntent);
        }
    }

    public static void loadAvatarImage(PersonAvatarPendingImageLayout imageLayout, String avatarUrl, String initials) {
        boolean avatarImagePresent = !TextUtils.isEmpty(avatarUrl);
        // The default placeholder avatar is treated as having no image
        if (avatarImagePresent && !avatarUrl.equals("https://accounts.vendor.example/assets/user-profiles/avatar.png")) {
            // For a real URL, the image view and progress bar are shown and the initials hidden
            // before the asynchronous load starts. The image is tinted medium grey and cross-faded
            // in.
            imageLayout.getInitialsTextView().setVisibility(View.GONE);
            imageLayout.getProgressBar().setVisibility(View.VISIBLE);
            imageLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(imageLayout.getImageView(), false, R.color.cc_medium_grey),
                    avatarUrl,
                    new ImageLoader.Options() {
                        {
                            // This is the instance initializer of the anonymous Options subclass,
                            // and it turns on cross-fade for this load only.
                            this.crossFade = true;
                        }
                    });
        } else {
            // Without a usable image, initials are preferred, and with no initials the bundled
            // round default avatar is shown. Each branch sets all three views, so a reused layout
            // keeps nothing from an earlier call.
            if (!TextUtils.isEmpty(initials)) {
                imageLayout.getInitialsTextView().setText(initials);
                imageLayout.getInitialsTextView().setVisibility(View.VISIBLE);
                imageLayout.getProgressBar().setVisibility(View.GONE);
                imageLayout.getImageView().setVisibility(View.GONE);
            } else {
                imageLayout.getInitialsTextView().setVisibility(View.GONE);
                imageLayout.getProgressBar().setVisibility(View.GONE);
                imageLayout.getImageView().setVisibility(View.VISIBLE);
                imageLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
            }
        }
    }

    public static void loadAppointmentState(TextView textView, ScheduleItemInvitee.State state) {
        if (state == null) {
            textView.setVisibility(View.GONE);
        } else {
            switch (state) {
                case ACCEPTED:
                    textView.setText(com.pelnenix.bearing.R.string.universal_accepted);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_accepted, 0, 0, 0); //left, top, right, bottom
                    break;
                case DECLINED:
                    textView.setText(com.pelnenix.bearing.R.string.universal_declined);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_declined, 0, 0, 0); //left, top, right, bottom
                    break;
                case PENDING:
                    textView.setText(com.pelnenix.bearing.R.string.universal_pending);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pending, 0, 0, 0); //left, top, right, bottom
                    break;
            }
            // Set after every non-null state, this undoes a GONE left by an earlier call with a
            // null state on the same view.
            textView.setVisibility(View.VISIBLE);
        }
    }
}
