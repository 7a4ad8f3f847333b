package com.pelnenix.bearing.client.util.permissions;

import android.support.v4.app.FragmentActivity;

/**
 * Checks and requests runtime permissions for PermissionManager.
 */
public interface PermissionHandler {

    /**
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    int hasPermission(FragmentActivity activity, String permission);

    /**
     * Asks the user; the answer comes back to the activity's onRequestPermissionsResult with
     * localPermissionId as the request code.
     */
    void requestPermissions(FragmentActivity activity, String[] permissions, int localPermissionId);
}
