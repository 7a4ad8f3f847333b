/*
 * Holds an AccessDialogBuilder.Type, exposed through getType, next to the standard
 * AlertDialogFragment setup.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

public class AccessDialog extends AlertDialogFragment {
  AccessDialogBuilder.Type type;

  public AccessDialogBuilder.Type getType() {
    return type;
  }

  public void setType(AccessDialogBuilder.Type type) {
    this.type = type;
  }

  /**
   * Takes string resource ids for the title, the message and both buttons; type stays null until
   * setType is called.
   */
  public static AccessDialog buildDialog(int titleId, int messageId, int buttonTextId, int cancelButtonId, DialogOnClickListener delegate, boolean cancelable) {
    AccessDialog dialog = new AccessDialog();
    dialog.setDelegate(delegate);
    dialog.setArguments(titleId, messageId, buttonTextId, cancelButtonId);
    dialog.setCancelable(cancelable);
    return dialog;
  }
}
