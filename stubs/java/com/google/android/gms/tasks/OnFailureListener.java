// Stand-in for Google Play services tasks: the failure callback of a Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
