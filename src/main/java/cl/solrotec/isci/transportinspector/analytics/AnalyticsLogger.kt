/*
 * Copies an optional string map into a Bundle and logs it to Firebase Analytics as one event.
 */
package cl.solrotec.isci.transportinspector.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger {
    fun logEvent(firebaseAnalytics: FirebaseAnalytics, eventName: String, params: Map<String, String>?) {
        val bundle = Bundle()
        // A null map still logs the event, with an empty bundle.
        if (params != null) {
            for (param in params.keys) {
                bundle.putString(param, params[param])
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle)
    }

}
