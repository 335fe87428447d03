package cl.solrotec.isci.transportinspector.sinoptico.map

import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.TripApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.model.VehicleRecord
import cl.solrotec.isci.transportinspector.model.VehicleStatus

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Waits for a response with events for the passed bus. */
internal class BusResponseSource(private val bus: VehicleStatus) : SingleOnSubscribe<VehicleRecord> {
    /**
     * The request is enqueued asynchronously; the emitter is completed later from the callback.
     */
    override fun subscribe(emitter: SingleEmitter<VehicleRecord>) {
        RetrofitClient.getInstance().create(TripApi::class.java)
                .requestEventsForBus(ZoneManager.getInstance().currentZoneId,
                        bus.machineId).enqueue(BusResponseCallback(emitter))
    }

    /** Callback that passes the network response on to the emitter. */
    class BusResponseCallback(private val emitter: SingleEmitter<VehicleRecord>) : Callback<VehicleRecord> {
        override fun onResponse(call: Call<VehicleRecord>, response: Response<VehicleRecord>) {
            // A response with a null body is passed on to the emitter as an error.
            response.body()?.apply {
                emitter.onSuccess(this)
            } ?: emitter.tryOnError(IllegalStateException("No response body, HTTP " + response.code()))
        }

        override fun onFailure(call: Call<VehicleRecord>, t: Throwable) {
            // Network failures are forwarded to the emitter as the error signal.
            emitter.onError(t)
        }
    }
}
