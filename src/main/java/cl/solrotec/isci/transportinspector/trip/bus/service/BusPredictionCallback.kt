package cl.solrotec.isci.transportinspector.trip.bus.service

import m.j0
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Response of the direction update is ignored; success and failure both do nothing.
 */
class BusPredictionCallback internal constructor() : Callback<j0> {
    override fun onResponse(call: Call<j0>, response: Response<j0>) {

    }

    override fun onFailure(call: Call<j0>, t: Throwable) {}
}
