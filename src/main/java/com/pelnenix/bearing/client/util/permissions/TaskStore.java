/*
 * Maps request ids to the delegates waiting on them, so that a permission result arriving with a
 * request code can be routed to its delegate as granted, partly granted or denied.
 */
package com.pelnenix.bearing.client.util.permissions;

import java.util.List;
import java.util.Map;

/**
 * Keeps the PermissionDelegate of each permission request id, and the permissions that were
 * missing when they were requested.
 */
public interface TaskStore {

    /**
     * @return true when a delegate was stored under the id
     */
    boolean hasPermission(int key);

    PermissionDelegate get(int key);

    void addPermissionTask(int key, PermissionDelegate delegate, List<String> permissions);

    List<String> getRequestedPermissions();

    void onPermissionGranted(int key);

    void onPermissionPartialGranted(int key, Map<String, Integer> permissionResultMap);

    void onPermissionDenied(int key);
}
