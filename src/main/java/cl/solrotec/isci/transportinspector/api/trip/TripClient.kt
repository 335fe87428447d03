/*
 * Sends metro trip reports and trip ratings to the server, each as a flat string map posted for
 * the current zone. submitTrip turns the station predictions into a JSON array under a5, alongside
 * carrier, destination, token, installation id and device name. submitEvaluation sends a rating
 * for a trip token. Both add the account's session fields when logged in and go through
 * RequestTimer, so the duration of each call is logged.
 */
package cl.solrotec.isci.transportinspector.api.trip

import android.widget.Toast
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.api.RequestTimer
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.MetroTripApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.display.LetterShift
import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor.Prediction
import cl.solrotec.isci.transportinspector.utils.InstallationId
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class TripClient {
    
    private val metroService = RetrofitClient.getInstance().create(MetroTripApi::class.java)
    
    /**
     * A null predictions list still submits the trip, with a5 set to "[]".
     */
    fun submitTrip(predictions: List<Pair<Prediction, String>>?, carrier: String, destination: String, token: String) {
        val lines = JSONArray()
        if (predictions != null) {
            try {
                for (prediction in predictions) {
                    // Each entry holds the station code, the paired string and the cell data as
                    // text.
                    val prediccion = JSONObject()
                    val station = prediction.first.stationData
                    // A prediction with no station is sent as -1 rather than being left out.
                    prediccion.put("b1", (station?.code ?: -1))
                    prediccion.put("b2", prediction.second)
                    prediccion.put("b3", prediction.first.cellData.toString())
                    lines.put(prediccion)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val params = HashMap<String, String>()
        params["a1"] = LetterShift.shift(carrier)
        params["a2"] = destination
        params["a3"] = token
        params["a4"] = InstallationId.getCachedId()
        params["a5"] = lines.toString()
        params["a6"] = TranSappApplication.getDeviceName()
        // User fields are added only when logged in, so anonymous reports omit both keys.
        if (AccountManager.isLoggedIn()) {
            params["userId"] = AccountManager.getCurrentAccount().sessionName
            params["sessionToken"] = AccountManager.getCurrentAccount().userToken
        }
        // The zone is read when the request is built, so a zone change affects only later calls.
        val zoneId = ZoneManager.getInstance().currentZoneId
        val call = metroService.startMetroTrip(zoneId, params)
        // The outcome is discarded, and only the timing is recorded.
        RequestTimer().enqueueTimed(call, IgnoringCallback(), "metro/trip")
    }
    
    fun submitEvaluation(token: String, evaluation: Int) {
        val params = HashMap<String, String>()
        params["token"] = token
        params["evaluation"] = evaluation.toString()
        if (AccountManager.isLoggedIn()) {
            params["userId"] = AccountManager.getCurrentAccount().sessionName
            params["sessionToken"] = AccountManager.getCurrentAccount().userToken
        }
        val zoneId = ZoneManager.getInstance().currentZoneId
        val call = metroService.evaluateMetroTrip(zoneId, params)
        RequestTimer().enqueueTimed(call, EvaluationCallback(), "metro/trip/evaluate")
    }
    
    /**
     * Fire-and-forget callback: neither success nor failure reaches the caller.
     */
    internal class IgnoringCallback : Callback<ResponseBody> {
        
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // noop
        }
        
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
           // noop
        }
    }
    internal class EvaluationCallback : Callback<ResponseBody> {
        
        /**
         * Retrofit calls onResponse for any HTTP reply, so the toast also shows for error status
         * codes, while network failures show nothing.
         */
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            Toast.makeText(
                TranSappApplication.getAppContext(), TranSappApplication.getAppContext().getString(R.string.evaluation_response), Toast.LENGTH_SHORT).show()
        }
        
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        
        }
    }
}
