/*
 * Lets code that holds only an activity reach the PermissionManager that receives that activity's
 * permission results.
 */
package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that owns a PermissionManager and forwards its onRequestPermissionsResult to it,
 * so fragments and dialogs can ask for runtime permissions through it.
 */
public interface ManagedPermissionActivity {

    PermissionManager getPermissionManager();
}
