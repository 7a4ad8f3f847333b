/*
 * One method. The dialog itself is passed so the implementer can read its arguments and tell which
 * action's login was declined.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * A detail page whose actions may go ahead without a login: told when the user declines the
 * offered login; the dialog's {@code optionalLoginDialogType} argument says which action it was.
 */
public interface DetailOptionallyLoginCallback {

    void onOptionalLoginIgnored(AlertDialogFragment dialog);
}
