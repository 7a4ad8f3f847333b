package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

public abstract class PermissionDelegate {
    private static final String TAG = PermissionDelegate.class.getSimpleName();
    private Context context;
    private String[] permissions;

    /**
     * The context and permission are used only for showing the permission error, whose text is built
     * with {@link #getPermissionName}
     *
     * @param context    context to show error
     * @param permission permission to check for
     */
    public PermissionDelegate(Context context, String permission) {
        // The single permission is wrapped so that both constructors share one toast path.
        this(context, new String[]{permission});
    }

    /**
     * The context and permissions are used only for showing the permission error, whose text is built
     * with {@link #getPermissionName}
     *
     * @param context     context to show error
     * @param permissions a list of permission to check for
     */
    public PermissionDelegate(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /**
     * Called when one/more permissions are granted, and one/more are denied in the first ask for permission
     *
     * @param permissionResultMap a map where the key is the permission and the values represent grant(0) or denied(-1)
     */
    public void onPermissionPartialGranted(Map<String, Integer> permissionResultMap) {
        // By default, partial grants are treated like a full denial. Override this to act on the
        // granted subset.
        onPermissionDenied();
    }

    /**
     * Called when all (or single) permissions are all granted
     */
    public abstract void onPermissionGranted();


    /**
     * Called when all (or single) permission are all denied. Shows a Toast naming the permissions
     */
    public void onPermissionDenied() {
        StringBuilder sb = new StringBuilder();

        // With null or empty permissions the toast still shows, with an empty name list.
        if (permissions != null && permissions.length > 0) {
            sb.append(getPermissionName(permissions[0]));
            for (int i = 1; i < permissions.length; i++) {
                sb.append(", ").append(getPermissionName(permissions[i]));
            }
        }

        // The string resource is expected to hold one %s placeholder for the joined names. A null
        // context throws here.
        Toast toast =
                Toast.makeText(context, String.format(context.getString(R.string.universal_permission_denial),
                        sb.toString()), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * On {@link #onPermissionDenied}, the toast message will display the name of permission,
     * by calling the PackageManager, and get the name of permission group, and loaded into the toast notification
     * If there is error getting the name of the package, the message used would be empty
     *
     * @param permission permission to get the name of
     * @return name of permission
     */
    private String getPermissionName(String permission) {
        String parsedPermissionName = "";
        try {
            PackageManager pm = context.getPackageManager();

            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            // Permissions with no group have a null group. That case is not a
            // NameNotFoundException, so it is not caught here.
            PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(permissionInfo.group,
                    PackageManager.GET_META_DATA);
            parsedPermissionName = groupInfo.loadLabel(pm).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            // An unknown permission gives an empty name, so the joined list may contain blank
            // entries such as ", ".
            CCLogger.error(TAG, e.getMessage());
        }
        return parsedPermissionName;
    }
}
