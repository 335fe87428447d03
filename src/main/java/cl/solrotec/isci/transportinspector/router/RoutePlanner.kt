/*
 * Requests itineraries between two places from the route-planner service for the current zone and
 * reports them to a RouteResultListener. fetchRoutes turns each place into a "latitude,longitude"
 * string and answers repeated or degenerate queries from the last cached result. Otherwise it
 * shows a loading dialog and enqueues a timed call. The response handler relabels origin and
 * destination stops, updates the cache and notifies the listener, every failure path calls
 * onError, and the dialog is dismissed after either outcome.
 */
package cl.solrotec.isci.transportinspector.router

import android.content.Context
import android.util.Log
import android.widget.Toast
import cl.solrotec.isci.transportinspector.api.RequestTimer
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.RoutePlannerApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.dialogs.LoadingDialog
import cl.solrotec.isci.transportinspector.model.Itinerary
import cl.solrotec.isci.transportinspector.utils.InstallationId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class RoutePlanner(private val listener: RouteResultListener, private val context: Context) {

    interface RouteResultListener {
        fun onRoutesReceived(routes: List<Itinerary>)

        fun onError()
    }

    /**
     * Result and coordinate pair of the last successful request; the empty start strings never
     * equal a formatted coordinate, so the pair check cannot match until a response arrives.
     */
    private var lastItineraries: List<Itinerary> = ArrayList<Itinerary>()
    private var lastFromCoordinates = ""
    private var lastToCoordinates = ""

    fun fetchRoutes(_from: Place2, _to: Place2) {
        val fromCoordinates = formatCoordinates(_from)
        val toCoordinates = formatCoordinates(_to)

        // Identical endpoints, or the same pair as the last answered request, return the cached
        // list without a network call; before any success that list is empty.
        if (fromCoordinates == toCoordinates || (lastFromCoordinates == fromCoordinates && lastToCoordinates == toCoordinates)) {
            listener.onRoutesReceived(lastItineraries)
            return
        }

        val loadingDialog = LoadingDialog(context)
        val routePlannerApi = RetrofitClient.getInstance().create(RoutePlannerApi::class.java)
        val zoneId = ZoneManager.getInstance().currentZoneId

        // Without a selected zone the request is dropped before the dialog is shown, so neither
        // listener callback fires.
        if (zoneId == null) {
            Toast.makeText(context, "Debe primero escoger una ciudad", Toast.LENGTH_SHORT).show()
            return
        }

        val call = routePlannerApi.calculateRoute(
                zoneId,
                InstallationId.getCachedId(),
                fromCoordinates,
                toCoordinates
        )

        loadingDialog.show()
        val timer = RequestTimer()
        // The trailing path string is handed to RequestTimer together with the call.
        timer.enqueueTimed(call, object: Callback<List<Itinerary>> {

            override fun onResponse(call: Call<List<Itinerary>>, response: Response<List<Itinerary>>) {
                // A null body, as Retrofit gives for non-success responses, is reported as an
                // error rather than as an empty route list.
                val itineraries = response.body()

                if (itineraries != null) {
                    try {
                        // Replace the generic origin and destination labels with the searched places
                        for (itinerary in itineraries) {
                            for (leg in itinerary.legs) {
                                leg.from?.let {
                                    if (it.name == "Origin") {
                                        // The stop code becomes the address when present,
                                        // otherwise the name; for example, the fragment's "my
                                        // location" origin has no address and shows its name.
                                        it.stopCode = _from.address ?: _from.name
                                    }
                                }

                                leg.to?.let {
                                    if (it.name == "Destination") {
                                        it.stopCode = _to.address ?: _to.name
                                    }
                                }
                            }
                        }

                        // Cached only after the labels are rewritten, so repeated queries return
                        // the relabelled itineraries; a failed request leaves no cache entry.
                        lastItineraries = itineraries
                        lastFromCoordinates = fromCoordinates
                        lastToCoordinates = toCoordinates
                        listener.onRoutesReceived(itineraries)
                    } catch (e: Exception) {
                        // Any exception while relabelling, or thrown by the listener, is logged
                        // with the request URL and turned into onError.
                        Log.e("ERROR", call.request().url().toString())
                        listener.onError()
                    }
                } else {
                    listener.onError()
                }

                // Dismissed only after the listener has run, on both the success and the error
                // branch.
                loadingDialog.dismissWithCallback()   // Close loading dialog
            }

            override fun onFailure(call: Call<List<Itinerary>>, t: Throwable) {
                listener.onError()
                loadingDialog.dismissWithCallback()   // Close loading dialog
            }

        }, "routeplanner/calculate/")
    }

    /**
     * %s formats each Double with its toString, so -33.45 and -70.66 give "-33.45,-70.66"; the
     * same string is both the cache key and the request parameter.
     */
    private fun formatCoordinates(place: Place2): String {
        return String.format("%s,%s",
                place.latitude,
                place.longitude
        )
    }

}
