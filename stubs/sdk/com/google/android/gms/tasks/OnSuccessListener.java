// Stand-in for the Play services Tasks API (not served): listener for a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
