/*
 * Builds and shows a one-button alert telling the user the device is offline. Title and message
 * are string resource ids, and the static helpers supply default header and message resources. The
 * helpers build the dialog, show it under the "alertDialog" tag and return the shown fragment.
 */
package com.pelnenix.bearing.net;

import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

public final class OfflineDialogBuilder extends AccessDialogBuilder {

    private int message;
    private int title;

    public OfflineDialogBuilder(int title, int message) {
        super(null, null, null);
        this.title = title;
        this.message = message;
    }

    public static AlertDialogFragment defaultOfflineAlert(FragmentManager fragmentManager) {
        return offlineAlert(fragmentManager, R.string.universal_device_offline_check_again);
    }

    public static AlertDialogFragment offlineAlert(FragmentManager fragmentManager, int message) {
        return offlineAlert(fragmentManager, R.string.universal_device_offline_header, message);
    }

    public static AlertDialogFragment offlineAlert(FragmentManager fragmentManager, int title, int message) {
        AlertDialogFragment alertDialogFragment = new OfflineDialogBuilder(title, message).build();
        alertDialogFragment.show(fragmentManager, "alertDialog");
        return alertDialogFragment;
    }

    @Override
    public AlertDialogFragment build() {
        // Passes OK as the button label, with -1 and null for the remaining buildDialog arguments.
        return buildDialog(title, message,
                R.string.universal_ok, -1, null);
    }
}
