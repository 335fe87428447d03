/*
 * Wraps a Retrofit call so that the time from enqueue to either callback is logged through
 * ProxyCallTimer under a label the caller gives, and then hands the outcome to the caller's own
 * callback. enqueueTimed takes the start time just before enqueuing. TimingCallback logs the span
 * and then forwards the same call and result.
 */
package cl.solrotec.isci.transportinspector.api

import cl.solrotec.isci.transportinspector.analytics.ProxyCallTimer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class RequestTimer {

    fun <T> enqueueTimed(call: Call<T>, callback: Callback<T>, url: String) {
        val startTime = System.currentTimeMillis()

        Timber.d("call " + call.request().url())
        call.enqueue(TimingCallback(startTime, url, callback))
    }

    internal class TimingCallback<T>(private val startTime: Long, private val url: String, private val delegate: Callback<T>) : Callback<T> {

        override fun onFailure(call: Call<T>, t: Throwable) {
            Timber.d("onFailure")
            // Timing is logged before forwarding, so it is recorded even if the delegate throws.
            ProxyCallTimer().logProxyCallTime(startTime, System.currentTimeMillis(), url)
            delegate.onFailure(call, t)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            Timber.d("onResponse")
            ProxyCallTimer().logProxyCallTime(startTime, System.currentTimeMillis(), url)
            delegate.onResponse(call, response)
        }
    }
}
