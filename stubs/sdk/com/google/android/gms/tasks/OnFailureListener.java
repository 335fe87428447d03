// Stand-in for the Play services Tasks API (not served): listener for a task's failure.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
