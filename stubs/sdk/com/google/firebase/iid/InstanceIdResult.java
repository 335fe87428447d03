// Stand-in for Firebase Instance ID (Firebase is not served and needs Google's servers).
package com.google.firebase.iid;

/**
 * Lacks getId(), which the Firebase interface also has.
 */
public interface InstanceIdResult {
    String getToken();
}
