package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.PermissionExplanationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    private FragmentActivity activity;
    private TaskStore taskStore;
    private PermissionHandler permissionHandler;

    public PermissionManager(FragmentActivity activity) {
        this.activity = activity;
        taskStore = new TaskStoreImpl();
        permissionHandler = new PermissionHandlerImpl();
    }

    /**
     * Use this method to check for permission, and provide action when permission is granted/not granted
     *
     * @param localPermissionId id to identify current permission, will be returned in the future callback
     * @param permission        permission to request
     * @param delegate          contains method onPermissionGranted to be called if permission is granted, and method onPermissionPartialGranted to handle when permission is not granted completely
     */
    public void requestPermission(int localPermissionId, String permission, PermissionDelegate delegate) {
        requestPermission(localPermissionId, permission, delegate, null);

    }


    /**
     * Use this method to check for permission, and provide action when permission is granted/not granted.
     * If the user lacks the permission and an explanation is given, the permission explanation dialog is shown first
     *
     * @param localPermissionId      id to identify current permission, will be returned in the future callback
     * @param permission             permission to request
     * @param delegate               method to be called if permission is granted or partial granted or denied
     * @param permissionExplanation text to be shown in dialog asking for permission, see {@link PermissionExplanationDialog}
     */
    public void requestPermission(int localPermissionId, String permission, PermissionDelegate delegate, String permissionExplanation) {
        requestPermissions(localPermissionId, new String[]{permission}, delegate, permissionExplanation);

    }

    public void requestPermissions(final int localPermissionId, String[] permissions, PermissionDelegate task, String permissionExplanation) {

        final List<String> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            int hasPermission = permissionHandler.hasPermission(activity, permission);

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // The task is stored even when nothing is missing. Reusing an id replaces the earlier
        // delegate.
        taskStore.addPermissionTask(localPermissionId, task, permissionsList);

        if (permissionsList.size() > 0) {
            if (!TextUtils.isEmpty(permissionExplanation)) {
                AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        // The system request is only made on the positive click. If the user
                        // dismisses the dialog, no delegate callback ever fires.
                        permissionHandler.requestPermissions(activity,
                                permissionsList.toArray(new String[permissionsList.size()]), localPermissionId);
                    }
                };

                PermissionExplanationDialog dialog = PermissionExplanationDialog.buildPermissionDialog(permissionExplanation,
                        activity.getString(R.string.universal_continue), listener, true);
                // If buildPermissionDialog returns null, neither a request nor a callback happens.
                if (dialog != null) {
                    dialog.show(activity.getSupportFragmentManager(), getClass().getName() + localPermissionId);
                }
            }
            else {
                permissionHandler.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), localPermissionId);
            }
        }
        else {
            // Already granted: the delegate is called synchronously here, not posted like the
            // result path.
            if (taskStore.hasPermission(localPermissionId)) {
                taskStore.get(localPermissionId).onPermissionGranted();

            }
        }
    }

    /**
     * The activity must forward its onRequestPermissionsResult to this method in order to use this PermissionManager.
     * <p>
     * It will inspect if there is the current requestCode in the store, and will call to the store to notify
     * at onPermissionGranted, onPermissionPartialGranted, or onPermissionDenied
     *
     * @param requestCode  represents the permission
     * @param permissions  requested permission
     * @param grantResults grant results of the requestCode permission
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for ids that were never registered, or whose delegate is null, are ignored.
        if (taskStore.hasPermission(requestCode) && taskStore.get(requestCode) != null) {
            Runnable resultRunnable = new Runnable() {
                @Override
                public void run() {
                    Map<String, Integer> permissionResultMap = new HashMap<>();

                    boolean isAllGranted = true;
                    boolean isPartialGranted = false;
                    if (grantResults.length > 0) {
                        for (int i = 0; i < grantResults.length; i++) {
                            int resultCode = grantResults[i];
                            // The permission and result arrays are assumed to be index-aligned and
                            // of equal length.
                            permissionResultMap.put(permissions[i], resultCode);
                        }
                    }
                    // requested permissions missing from this result are counted as granted
                    for (String perm : taskStore.getRequestedPermissions()) {
                        if (!permissionResultMap.containsKey(perm)) {
                            permissionResultMap.put(perm, PackageManager.PERMISSION_GRANTED);
                        }
                        if (permissionResultMap.get(perm) != PackageManager.PERMISSION_GRANTED) {
                            isAllGranted = false;
                        }
                        else {
                            // Set when any single permission is granted, so a mix gives a partial
                            // grant.
                            isPartialGranted = true;
                        }
                    }
                    // an empty result is a cancelled request, which grants nothing
                    if (isAllGranted && grantResults.length > 0) {
                        taskStore.onPermissionGranted(requestCode);
                    }
                    else if (!isAllGranted && isPartialGranted) {
                        taskStore.onPermissionPartialGranted(requestCode, permissionResultMap);

                    }
                    else {
                        taskStore.onPermissionDenied(requestCode);
                    }
                }
            };
            // The Handler binds to the calling thread's Looper, so this method must be called on a
            // Looper thread, normally the main one. Callbacks run on a later loop pass.
            Handler handler = new Handler();
            handler.post(resultRunnable);
        }
    }
}
