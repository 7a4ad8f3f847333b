/*
 * Builds an AlertDialog from my_badge_dialog_fragment. With a badge code it fills in the name,
 * e-mail and code and adds the show-QR button; without one it shows only the not-signed-in text.
 * getBadgeCode decides between the two and is read once, when the dialog is created.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.google.zxing.integration.android.IntentIntegrator;

/**
 * "My badge" ({@code nx://myBadge}, side navigation of lead-scanning events): the signed-in
 * user's badge, i.e. the name, e-mail and the badge code (the user's ident) that lead gatherers
 * scan. "Show QR code" has the barcode scanner app show the code as a QR code (the app offers to
 * install the scanner when it is missing).
 */
public class MyBadgeDialogFragment extends DialogFragment {

    public static final String TAG = MyBadgeDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.pelnenix.bearing.R.string.settings_menu_my_badge);

        // Read once per dialog creation; signing in while the dialog is open does not update it.
        final String badgeCode = getBadgeCode();

        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_badge_dialog_fragment, null);
        TextView nameView = (TextView) view.findViewById(R.id.my_badge_dialog_fragment_name);
        TextView emailView = (TextView) view.findViewById(R.id.my_badge_dialog_fragment_email);
        TextView codeView = (TextView) view.findViewById(R.id.my_badge_dialog_fragment_code);

        // Empty also covers a signed-in user without an ident, which getBadgeCode reports as null
        // as well.
        if (TextUtils.isEmpty(badgeCode)) {
            // Only a signed-in user has a badge.
            nameView.setText(R.string.my_badge_dialog_fragment_not_logged_in);
            emailView.setVisibility(View.GONE);
            codeView.setVisibility(View.GONE);
        } else {
            User user = User.getInstance();
            nameView.setText(user.displayName());
            // An empty e-mail hides its row instead of leaving a blank line.
            showOrHide(emailView, user.getEmail());
            codeView.setText(badgeCode);

            builder.setPositiveButton(R.string.my_badge_dialog_fragment_show_qr_code, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click may come after the fragment is detached, when getActivity returns
                    // null; then nothing is shared.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        IntentIntegrator.shareText(activity, badgeCode);
                    }
                }
            });
        }

        builder.setView(view);
        // Close is added in both cases, so a dialog without a badge still has one button.
        builder.setNegativeButton(com.pelnenix.bearing.R.string.universal_close, null);
        return builder.create();
    }

    /**
     * @return the code on the user's badge, or null when nobody is signed in
     */
    String getBadgeCode() {
        if (!AuthenticationHelper.isAuthenticated()) {
            return null;
        }
        String ident = User.getInstance().getIdent();
        // An empty ident becomes null, so callers need only one check.
        return TextUtils.isEmpty(ident) ? null : ident;
    }

    private static void showOrHide(TextView view, String text) {
        // Null or empty text hides the view; otherwise the text is set and the view is made
        // visible again, undoing an earlier hide.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
