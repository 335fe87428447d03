// Stand-in for the Play services Tasks API (not served): listener for a task's end, success or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
