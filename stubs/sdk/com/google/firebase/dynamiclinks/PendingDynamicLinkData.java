// Stand-in for Firebase Dynamic Links (Firebase is not served and needs Google's servers): the data of a
// link, which the stand-in never has.
package com.google.firebase.dynamiclinks;

/**
 * Empty here; the Firebase class has getLink().
 */
public class PendingDynamicLinkData {
}
