/*
 * Lists the alerts of one stop in a RecyclerView. The alerts, the matching integer list and the
 * stop are put in the arguments bundle by newInstance, read back in onCreate, and given to
 * AlertAdapter in onCreateView. A thumb-up or thumb-down on an alert posts a "useful" or "useless"
 * statistic through AlertApi, together with the current zone, the alert's external id, the stop's
 * display name and the installation id. The call runs asynchronously and its result is ignored.
 * After the view exists, updateAlerts passes fresh data to the adapter.
 */
package cl.solrotec.isci.transportinspector.infoDetail.reports

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.AlertAdapter
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.AlertApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Alert
import cl.solrotec.isci.transportinspector.utils.InstallationId
import com.bumptech.glide.Glide
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *
 * En este fragment se despliegan las alertas de un paradero.
 *
 */

class StopAlertsFragment : Fragment() {
    /**
     * These fields are filled from the arguments in onCreate and stay null when a key is absent.
     */
    private var alerts : ArrayList<Alert>? = null
    private var stop: Stop? = null
    /**
     * This list is passed to AlertAdapter alongside alerts without being read here.
     */
    private var alertData: ArrayList<Int>? = null
    private var adapter: AlertAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Datos de las alertas y el stop;
        this.alerts = arguments?.getParcelableArrayList("alerts")
        // The keys must match the ones written in newInstance.
        this.alertData = arguments?.getIntegerArrayList("alertData")
        this.stop = arguments?.getParcelable("stop")
    }

    // Crea la vista con todo el detalle de las alertas.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.detail_fragment_tab_layout, container, false)

        val alertRecyclerView = rootView.findViewById<RecyclerView>(R.id.reports_recycler_view)
        val layoutManager = LinearLayoutManager(context)

        alertRecyclerView.layoutManager = layoutManager
        // onCreateView only runs while the fragment is attached, so context is non-null at this
        // point.
        alertRecyclerView.addItemDecoration(InsetDecoration(context!!))

        // Api para publicar reportes.
        val alertApi = RetrofitClient.getInstance().create(AlertApi::class.java)

        // Missing lists fall back to empty ones, so the adapter always receives non-null data.
        val auxAlerts : ArrayList<Alert> = this.alerts ?: ArrayList()
        val auxData : ArrayList<Int> = this.alertData ?: ArrayList()

        // Adapter que despliega las alertas.
        adapter = AlertAdapter(
            auxAlerts,
            auxData,
            object : AlertAdapter.AlertListener {
                override fun onThumbUp(item: Alert) {
                    // The zone is read when the vote happens, not when the view is built, so a
                    // zone change in between is reflected.
                    val zoneId = ZoneManager.instance.currentZoneId
                    val alertId = item.externalId
                    val choice = "useful"
                    val displayName = stop?.displayName             // Nombre de la parada seleccionada.
                    val uuid = InstallationId.getCachedId()         // Obtenemos la identificación universal.
                    // The call is fire-and-forget: neither callback does anything, so a failed
                    // vote leaves no trace in the UI.
                    alertApi.postAlertStatistic(zoneId, alertId, choice, displayName, uuid).enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            // No se maneja el error.
                        }

                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // No se procesa la respuesta.
                        }
                    })
                }

                // This is the same request as onThumbUp, and only the choice value differs.
                override fun onThumbDown(item: Alert) {
                    val zoneId = ZoneManager.instance.currentZoneId
                    val alertId = item.externalId
                    val choice = "useless"
                    val displayName = stop?.displayName             // Nombre de la parada seleccionada.
                    val uuid = InstallationId.getCachedId()         // Obtenemos la identificación universal.
                    alertApi.postAlertStatistic(zoneId, alertId, choice, displayName, uuid).enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            // No se maneja el error.
                        }

                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // No se procesa la respuesta.
                        }
                    })
                }
            },
            Glide.with(this),
            stop!!
        )
        alertRecyclerView.adapter = adapter

        return rootView
    }

    /**
     * Before onCreateView the adapter is null, so this call does nothing, and the new lists are
     * not kept in the fragment's fields.
     */
    fun updateAlerts(alerts: ArrayList<Alert>, alertData: ArrayList<Int>) {
        adapter?.updateAlerts(alerts, alertData)
    }

    private class InsetDecoration(context: Context) : RecyclerView.ItemDecoration() {

        /**
         * The dimension is resolved once, when the decoration is constructed.
         */
        private val inset: Int = context.resources.getDimensionPixelOffset(R.dimen.inset_margin)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            rv: RecyclerView,
            state: RecyclerView.State
        ) {
            // Only a top offset is added, including above the first item; the sides and bottom
            // stay at zero.
            outRect.set(0, inset, 0, 0)
        }
    }

    companion object {
        fun newInstance(alerts: ArrayList<Alert>, alertData: ArrayList<Int>, stop: Stop): StopAlertsFragment {
            val fragment = StopAlertsFragment()
            val args = Bundle()
            args.putParcelableArrayList("alerts", alerts)
            args.putIntegerArrayList("alertData", alertData)
            args.putParcelable("stop", stop)
            fragment.arguments = args
            return fragment
        }
    }
}
