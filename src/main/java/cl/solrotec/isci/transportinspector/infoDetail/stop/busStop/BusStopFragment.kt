/*
 * Shows the buses arriving at one stop, grouped by service, above a horizontal strip of toggles
 * that hide or show each service's group. It also shows an ad banner only when the list's last row
 * is on screen. onCreate reads the arguments written by newInstance, onCreateView builds the
 * groups, the toggle model and both adapters, and updateBuses rebuilds the groups from fresh data.
 * serviceGroups holds every group and visibleServiceGroups holds the selected subset given to
 * BusAdapter, so each change recomputes that subset from serviceGroups. Every data change adds a
 * one-shot layout listener that sets the ad's visibility after the list lays out.
 */
package cl.solrotec.isci.transportinspector.infoDetail.stop.busStop

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.BusAdapter
import cl.solrotec.isci.transportinspector.adapter.ServiceVisibilityAdapter
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.BusService2
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.ServiceMessage
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity
import cl.solrotec.isci.transportinspector.utils.AdUtils
import timber.log.Timber

class BusStopFragment : Fragment(), BusAdapter.BusEventsListener, ServiceVisibilityAdapter.OnVisibilityChangedListener {

    companion object Factory {
        /**
         * The bundle keys must match the ones onCreate reads back.
         */
        fun newInstance(buses: ArrayList<Bus>, busStop: Stop, info: ArrayList<ServiceMessage>) = BusStopFragment().apply {
            val bundle = Bundle().apply {
                putParcelableArrayList("buses", buses)
                putParcelable("busStop", busStop)
                putParcelableArrayList("info", info)
            }
            arguments = bundle
        }
    }

    /**
    *   Raw data representing the buses at the stop
    * */
    private lateinit var buses: ArrayList<Bus>
    private lateinit var info: ArrayList<ServiceMessage>
    private var busStop: Stop? = null

    private var adapter: BusAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var adView: AdView? = null

    private var serviceGroups: ArrayList<BusService2> = arrayListOf()
    private var visibleServiceGroups: List<BusService2> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give empty lists, so the lateinit fields are always set before
        // onCreateView reads them.
        buses = arguments?.getParcelableArrayList("buses") ?: arrayListOf()
        info = arguments?.getParcelableArrayList("info") ?: arrayListOf()
        busStop = arguments?.getParcelable("busStop")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.detail_fragment_bus_layout, container, false)
        recyclerView = view.findViewById(R.id.incoming_bus_recycler_view)
        adView = view.findViewById(R.id.adView)

        val servicesRecycler = view.findViewById<RecyclerView>(R.id.services)

        recyclerView?.layoutManager = LinearLayoutManager(context)
        servicesRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // onCreate must have run, since buildServiceGroups reads busStop.
        serviceGroups = buildServiceGroups(buses)

        visibleServiceGroups = serviceGroups.filter { it.isSelected() }

        val routeRepository = RouteRepository(TranSappApplication.getAppContext())
        val showRecyclerModel = serviceGroups.map { serviceGroup ->
            val serviceCode = serviceGroup.number
            // blockingFirst waits on the calling thread for each service's color, and
            // Color.parseColor throws if the returned string is not a valid color.
            val color = Color.parseColor(routeRepository.getColor(serviceCode).blockingFirst())
            // Each toggle starts in the same state as its group's selection, so the strip and the
            // list agree.
            val visible = serviceGroup.isSelected()
            return@map ServiceVisibilityAdapter.ServiceVisibility(serviceCode, color, visible)
        }

        // Deselected groups stay in serviceGroups and are left out of the adapter, so they can be
        // shown again later.
        adapter = BusAdapter(visibleServiceGroups, info, this)

        recyclerView?.adapter = adapter
        servicesRecycler.adapter = ServiceVisibilityAdapter(showRecyclerModel, this)

        val events = AnalyticsEvents()
        if (serviceGroups.isEmpty()) {
            TranSappApplication.logDebug(events.emptyStopEvent())
        } else {
            TranSappApplication.logDebug(events.stopWithServicesEvent())
        }

        val adUtils = AdUtils.instance
        if (adUtils.shouldShowAd("Map")) {
            adView?.loadAd(adUtils.buildAdRequest())
        }

        updateAdVisibility()

        return view
    }

    /**
     * Groups the buses by service, adds an empty group for each listed service of the stop that
     * has no buses, then sorts buses and groups by arrival time.
     */
    private fun buildServiceGroups(busList: ArrayList<Bus>?): ArrayList<BusService2> {
        val behaviorList = busList ?: arrayListOf()
        val stopCode = busStop?.displayName ?: ""
        val groupList: ArrayList<BusService2> = BusService2.groupByService(
            behaviorList,
            stopCode
        )

        // Add services without buses
        val showServices = AppSqliteHelper.getSettingsInstance().getServicesNotShown(stopCode)
        busStop?.services?.forEach { service ->

            try {
                val newServiceGroup = BusService2(service, arrayListOf(), stopCode)

                // Relies on BusService2 equality, so a service already grouped from its buses is
                // not added a second time.
                if (!groupList.contains(newServiceGroup)) {

                    if (showServices.contains(service)) {
                        newServiceGroup.deactivate()
                    }

                    groupList.add(
                        newServiceGroup
                    )
                }
            } catch (e: Exception) {
                val eventData = HashMap<String, String>().apply {
                    put("service", service)
                    put("stopCode", busStop?.displayName ?: "null")
                }
            }
        }

        groupList.forEach { group ->
            val groupBuses = group.buses
            if (groupBuses.size > 1) {
                // Sorts ascending by epochTime, so buses[0] is the earliest arrival in each group.
                groupBuses.sortBy { it.epochTime }
            }
        }

        if (groupList.size > 1) {
            // An empty group sorts as Long.MAX_VALUE and goes last, for example first buses at 300
            // and 120 plus an empty group give the order 120, 300, empty.
            groupList.sortBy { if (it.buses.isEmpty()) Long.MAX_VALUE else it.buses[0].epochTime }
        }

        return groupList
    }

    fun updateBuses(buses: ArrayList<Bus>, routeInfo: ArrayList<ServiceMessage>) {
        // If the stop is missing, nothing is rebuilt and the list keeps its previous data.
        if (busStop == null) return

        serviceGroups = buildServiceGroups(buses)
        visibleServiceGroups = serviceGroups.filter { it.isSelected() }

        // The new routeInfo goes only to the adapter, and the info field keeps the value read in
        // onCreate.
        adapter?.updateData(visibleServiceGroups, routeInfo)

        updateAdVisibility()
    }

    private fun isLastItemVisible(): Boolean {
        Timber.d("checkLastItemVisible")
        val layoutManager = recyclerView?.layoutManager
        // This must run after onCreateView has set the LinearLayoutManager, because the cast fails
        // otherwise.
        val lastItemVisible = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        val itemCount = adapter?.itemCount ?: 0
        // With an empty list, itemCount is 0 and the last visible position is
        // RecyclerView.NO_POSITION (-1), so the result is true and the ad may show.
        return lastItemVisible == itemCount - 1
    }

    private fun updateAdVisibility() {
        // Declared before it is assigned so the lambda can refer to itself and unregister.
        lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener

        listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isLastItemVisible() && AdUtils.instance.shouldShowAd("Info")) {
                adView?.visibility = View.VISIBLE
            } else {
                adView?.visibility = View.GONE
            }

            // Removing itself after the first layout pass makes each call decide visibility once,
            // and each call adds its own listener.
            recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }

        recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    fun openFirstService() {
        // Because groups are sorted by first arrival, this opens the soonest visible service, and
        // it does nothing when no group is visible or status is null.
        visibleServiceGroups.firstOrNull()?.status?.let { onServiceClick(it) }
    }

    override fun onServiceClick(service: SearchItem) {
        val intent = Intent(requireContext(), SinopticoActivity::class.java)
        val extras = Bundle().apply {
            putParcelable("Service", service)
            putParcelable("BusStop", busStop)
        }
        intent.putExtras(extras)
        startActivity(intent)

        TranSappApplication.logDebug(AnalyticsEvents().serviceClickEvent())
    }

    override fun onBusClick(bus: Bus) {
        val intent = Intent(context, BusReportDetailsActivity::class.java)
        val bundle = Bundle().apply {
            putParcelable("BUSES", bus)
            putParcelableArrayList("EVENTS", bus.events)
            putParcelable("BUS_STOP", busStop)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onVisibilityChanged(data: List<ServiceVisibilityAdapter.ServiceVisibility>) {
        data.forEach { item ->
            serviceGroups.firstOrNull { it.number == item.name }?.setSelected(item.visible)
        }

        // The visible subset is recomputed from every group, so the list keeps the arrival order
        // from buildServiceGroups.
        visibleServiceGroups = serviceGroups.filter { it.isSelected() }
        adapter?.setServices(visibleServiceGroups)

        updateAdVisibility()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
