/*
 * Shows an alert with an editable message prefilled from the shared item and sends the item when
 * the user taps share. The message the user typed is written back into the item before the upload.
 * For photo shares the sharing listener hears first, then SocialSharingHandler posts the item and
 * reports to the result delegate. The setters must be called before the share button is tapped,
 * because the click reads the fields at that moment.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Shares an item in the app's own feed: the user adds a message and shares; the share goes to the
 * server through {@link SocialSharingHandler}, and its result to the result delegate.
 */
public class SocialSharingDialog extends DialogFragment {
    /**
     * Set only by the factory and never saved in the arguments, so it is null when the system
     * recreates the dialog.
     */
    private SharedItem sharedItem;
    private SocialSharingListener sharingListener;
    /**
     * Passed to the handler unchanged; it stays null unless setHttpClientResultDelegate was
     * called.
     */
    private HttpClientResultCallback resultDelegate;

    /**
     * Builds the dialog; the result delegate still has to be set separately.
     */
    public static SocialSharingDialog shareWithSocialNetwork(SharedItem sharedItem, SocialSharingListener sharingListener) {
        SocialSharingDialog dialog = new SocialSharingDialog();
        dialog.sharedItem = sharedItem;
        dialog.sharingListener = sharingListener;
        return dialog;
    }

    public void setHttpClientResultDelegate(HttpClientResultCallback resultDelegate) {
        this.resultDelegate = resultDelegate;
    }

    public void setSharingListener(SocialSharingListener sharingListener) {
        this.sharingListener = sharingListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (sharedItem == null) {
            // Recreated without the item it was sharing: nothing left to share.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // Returns the default dialog because a Dialog must still be returned, although nothing
            // will be shown.
            return super.onCreateDialog(savedInstanceState);
        }
        // Made fresh on each creation, so the prefilled text is whatever message the item holds
        // right now.
        final EditText message = new EditText(getActivity());
        message.setHint(R.string.social_sharing_message_hint);
        message.setText(sharedItem.getMessage());
        return new AlertDialog.Builder(getActivity())
                .setTitle(com.pelnenix.bearing.R.string.detail_page_share_title)
                .setView(message)
                .setPositiveButton(R.string.social_sharing_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copied back before sharing so the handler sends the edited message
                        // rather than the original one.
                        sharedItem.setMessage(message.getText().toString());
                        // Only photo shares tell the listener; other share types go straight to
                        // the handler.
                        if (sharedItem.getShareType() == CompassItem.ShareType.PHOTO && sharingListener != null) {
                            sharingListener.onPhotoShareStarted();
                        }
                        // A new handler for each share, with the detail-page action context
                        // attached for tracking.
                        new SocialSharingHandler().share(sharedItem, resultDelegate, TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, null)
                .create();
    }
}
