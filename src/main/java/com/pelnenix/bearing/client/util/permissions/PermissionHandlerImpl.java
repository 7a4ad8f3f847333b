/*
 * Implements PermissionHandler by handing each call directly to the support library, so
 * PermissionManager checks and requests runtime permissions through an interface.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class PermissionHandlerImpl implements PermissionHandler {
    @Override
    public int hasPermission(FragmentActivity activity, String permission) {
        // Yields PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(activity,
                permission);
    }

    @Override
    public void requestPermissions(FragmentActivity activity, String[] permissions, int localPermissionId) {
        // The result comes back later through the activity's onRequestPermissionsResult, with
        // localPermissionId as the request code.
        ActivityCompat.requestPermissions(activity, permissions, localPermissionId);
    }
}
