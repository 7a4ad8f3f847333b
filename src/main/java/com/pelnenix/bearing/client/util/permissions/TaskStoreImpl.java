/*
 * Maps each request id to the PermissionDelegate to notify and keeps one list of every permission
 * asked for, then routes granted, partial and denied results to the delegate for that id.
 */
package com.pelnenix.bearing.client.util.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskStoreImpl implements TaskStore {
    Map<Integer, PermissionDelegate> store;
    /**
     * Shared by all keys and never cleared here, so it only grows and can hold duplicates.
     */
    List<String> requestedPermissions;

    public TaskStoreImpl() {
        store = new HashMap<>();
        requestedPermissions = new ArrayList<>();
    }

    @Override
    public boolean hasPermission(int key) {
        return store.containsKey(key);
    }

    @Override
    public PermissionDelegate get(int key) {
        return store.get(key);
    }

    @Override
    public void addPermissionTask(int key, PermissionDelegate delegate, List<String> permissions) {
        // Reusing a key replaces the earlier delegate.
        store.put(key, delegate);
        requestedPermissions.addAll(permissions);
    }

    @Override
    public List<String> getRequestedPermissions() {
        // Returns the live list, not a copy.
        return requestedPermissions;
    }

    @Override
    public void onPermissionGranted(int key) {
        PermissionDelegate delegate = get(key);
        // An unknown key is ignored.
        if (delegate != null) {
            delegate.onPermissionGranted();
        }
    }

    @Override
    public void onPermissionPartialGranted(int key, Map<String, Integer> permissionResultMap) {
        PermissionDelegate delegate = get(key);
        if (delegate != null) {
            delegate.onPermissionPartialGranted(permissionResultMap);
        }
    }

    @Override
    public void onPermissionDenied(int key) {
        PermissionDelegate delegate = get(key);
        if (delegate != null) {
            delegate.onPermissionDenied();
        }
    }
}
