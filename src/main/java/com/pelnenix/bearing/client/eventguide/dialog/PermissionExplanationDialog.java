/*
 * Builds an AlertDialogFragment for a permission explanation, passing an empty title, the message
 * and the cancel button text to setArguments, with the click delegate and cancelability set by the
 * caller.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

public class PermissionExplanationDialog extends AlertDialogFragment {

  public static PermissionExplanationDialog buildPermissionDialog(String message, String cancelButtonText, DialogOnClickListener delegate, boolean cancelable) {
    PermissionExplanationDialog dialog = new PermissionExplanationDialog();
    dialog.setCustomTitleView(0);
    dialog.setDelegate(delegate);
    dialog.setArguments("",  message, cancelButtonText);
    dialog.setCancelable(cancelable);
    return dialog;
  }
}
