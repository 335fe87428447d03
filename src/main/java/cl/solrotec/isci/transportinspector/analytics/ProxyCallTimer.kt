/*
 * Logs a proxy call's duration, divided by 1000 for display, only when end minus start exceeds
 * 1300.
 */
package cl.solrotec.isci.transportinspector.analytics

import android.util.Log

class ProxyCallTimer {
    fun logProxyCallTime(start: Long, end: Long, endpoint: String) {
        val requestTime = end - start
        if (requestTime > 1300) {
            Log.d("ProxyCall", "Time log: $endpoint time: ${requestTime / 1000.0}")
        }
    }
}
