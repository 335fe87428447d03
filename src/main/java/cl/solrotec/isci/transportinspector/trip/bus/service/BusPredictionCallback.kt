/*
 * Retrofit callback for a raw response body that takes no action on either outcome, successful
 * response or failed call.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BusPredictionCallback internal constructor() : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
}
