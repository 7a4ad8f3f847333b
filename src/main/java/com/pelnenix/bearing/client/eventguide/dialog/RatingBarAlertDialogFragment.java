/*
 * Presets the rating bar inside the base alert dialog's view with the "rating" integer argument.
 * The dialog is returned unchanged when there are no arguments or no such bar.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.view.StyledRatingBar;

public class RatingBarAlertDialogFragment extends AlertDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // super must run first, because it builds the rootView that the rating bar is looked up
        // in.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (getArguments() != null) {
            StyledRatingBar ratingBar = (StyledRatingBar)rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
            if (ratingBar != null) {
                ratingBar.setRating(getArguments().getInt("rating"));
            }
        }
        return dialog;
    }
}
