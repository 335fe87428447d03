/*
 * Shows one bus service as a sinoptico: a map fragment plus a route sheet that places each vehicle
 * between the stops of the selected route. onCreate loads the service's routes, picks one and
 * hands it to selectRoute, which updates both views and either restarts polling or redraws stored
 * data. While the activity is started, onRefresh requests vehicle positions every 30 seconds. Each
 * result is stored and passed through buildSinopticEntries, alignSegments and toRouteSegments, in
 * that order, to turn raw positions into per-stop rows of grouped buses. Listener callbacks let
 * the user switch route or focus the map on a bus group or stop.
 */
package cl.solrotec.isci.transportinspector.sinoptico

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.SynopticApi
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import cl.solrotec.isci.transportinspector.map.LocationPoint
import cl.solrotec.isci.transportinspector.model.RouteData as SinopticData
import cl.solrotec.isci.transportinspector.model.StopInfo
import cl.solrotec.isci.transportinspector.search.busSearch.RoutePickerActivity
import cl.solrotec.isci.transportinspector.sinoptico.SinopticAdapter.SinopticListener
import cl.solrotec.isci.transportinspector.sinoptico.map.BusMapFragment
import cl.solrotec.isci.transportinspector.sinoptico.model.BusDistance
import cl.solrotec.isci.transportinspector.sinoptico.model.BusGroup
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBusDistances
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBuses
import cl.solrotec.isci.transportinspector.sinoptico.model.StopDistance
import cl.solrotec.isci.transportinspector.sinoptico.sheet.RouteSheet
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import cl.solrotec.isci.transportinspector.utils.geo.DistanceCalculator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class SinopticoActivity : BaseTitleActivity(),
SinopticListener,
RouteSheet.SheetController {

    companion object {
        /**
         * Intent extra key under which onCreate expects the SearchItem of the service to show.
         */
        const val SERVICE = "Service"
    }

    // Element placed along the route, ordered by its distance.
    interface Distanced {
        val distance: Double
    }

    private var sinopticoFragment: BusMapFragment? = null
    /**
     * Active polling chain started by onRefresh. Every reassignment is preceded by a dispose, and
     * onStop disposes it too, so at most one poll runs.
     */
    private var refreshSubscription: Disposable? = null
    /**
     * Latest vehicle data from the poll, kept so that a route switch with the same destination can
     * redraw without a new request.
     */
    private var sinopticData: SinopticData? = null
    
    private var service: SearchItem? = null
    private var selectedRoute: ServiceDetails? = null
    /**
     * Stop sent as the query stop. It comes from the intent or, on the first route selection, is
     * the stop closest to the last known location, and it is kept across later route changes.
     */
    private var busStop: Stop? = null
    /**
     * All routes of the service, passed to the route picker.
     */
    private var routes = arrayListOf<ServiceDetails>()
    private var presenter: RouteSheet? = null
    /**
     * True until data is first shown for the current destination; passed to showArrivals and reset
     * by selectRoute when the destination changes.
     */
    private var firstLoad = true

    /**
     * Needs both a selected route and fetched data; if either is missing nothing is drawn. The
     * three steps must run in this order, because alignSegments and toRouteSegments expect the
     * per-stop fractions produced by buildSinopticEntries.
     */
    private fun bindSinopticData() {
        val route = selectedRoute ?: return
        val data = sinopticData ?: return
        val entries = buildSinopticEntries(
            data,
            route.stops,
            route.points
        )
        val aligned = alignSegments(entries)
        val segments = aligned.toRouteSegments()
        sinopticoFragment?.showRouteBuses(route, segments)
        presenter?.showArrivals(route, segments, firstLoad, busStop)
        firstLoad = false
    }

    /**
     * Any previous chain is disposed first, so the calls from onStart and selectRoute never stack
     * up.
     */
    override fun onRefresh() {
        refreshSubscription?.dispose()
        presenter?.showLoading()
        // Each successful or empty round waits 30 seconds and then resubscribes, which issues a
        // new request. Each error shows a toast, hides loading and retries after 30 seconds, so
        // the poll keeps running until it is disposed. The request is built on an io thread and
        // results arrive on the main thread.
        refreshSubscription = Maybe
            .create<SinopticData> { emitter ->
                val zone = ZoneManager.getInstance().currentZoneId
                // These values are read inside create, so every repeat and retry queries with the
                // route and stop selected at that moment.
                val label = service?.label
                val destination = selectedRoute?.destination
                val stopCode = busStop?.code
                val request = RetrofitClient.getInstance()
                    .create(SynopticApi::class.java)
                    .getSynopticMachines(zone, label, destination, stopCode)
                request.enqueue(object : Callback<SinopticData> {
                    override fun onFailure(call: Call<SinopticData>, t: Throwable) {
                        emitter.onError(t)
                    }

                    override fun onResponse(call: Call<SinopticData>, response: Response<SinopticData>) {
                        // A response without a body completes the round with no value. Nothing is
                        // redrawn, loading is not hidden here, and the next round follows 30
                        // seconds later.
                        val data = response.body() ?: return emitter.onComplete()
                        val serviceLabel = service?.label ?: ""
                        // Each vehicle's service is resolved as a Completable. The data is emitted
                        // only after all of them finish, and any failure turns the round into an
                        // error handled by retryWhen.
                        data.machines
                            .map { it.resolveService(serviceLabel) }
                            .let {
                                Completable.merge(it)
                                    .subscribe({
                                        emitter.onSuccess(data)
                                    }, { error ->
                                        emitter.onError(error)
                                    })
                            }
                    }
                })
            }
            .repeatWhen { it.delay(30, TimeUnit.SECONDS) }
            .retryWhen { errors ->
                errors
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { error ->
                        Timber.e(error)
                        // Runs on the main thread because of the observeOn above, which the toast
                        // and the sheet need.
                        Toast.makeText(this@SinopticoActivity, "No se pudo actualizar la información de servicio", Toast.LENGTH_SHORT).show()
                        presenter?.hideLoading()
                    }
                    .delay(30, TimeUnit.SECONDS)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    presenter?.hideLoading()
                },
                onComplete = {
                },
                onNext = { data ->
                    sinopticData = data
                    bindSinopticData()
                    Toast.makeText(this, "Información de servicio actualizada", Toast.LENGTH_SHORT).show()
                    presenter?.hideLoading()
                })
    }

    /**
     * Does nothing before a route is selected. The pick comes back through onActivityResult.
     */
    override fun onChangeOrientation() {
        val selectedRoute = selectedRoute ?: return
        TranSappApplication.logDebug(AnalyticsEvents().changeRouteEvent())
        startActivityForResult(
            Intent(this, RoutePickerActivity::class.java).apply {
                putParcelableArrayListExtra("routes", routes)
                putExtra("selected", selectedRoute)
            },
            1
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result carrying a selected route is applied, whatever the request code. A
        // cancelled picker leaves the current route unchanged.
        if (resultCode == Activity.RESULT_OK) {
            val selected: ServiceDetails? = data?.getParcelableExtra("selected")
            if(selected != null) {
                selectRoute(selected)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        val i = intent

        // SERVICE is required and BusStop is optional. The routes are fetched with blockingGet, so
        // the main thread waits for them before the layout is set.
        val extra: SearchItem = i.getParcelableExtra(SERVICE)
        val selectedBusStop : Stop? = i.getParcelableExtra("BusStop")
        val routes = ServiceDetails.fetchServices(extra).blockingGet()

        setContentView(R.layout.activity_sinoptico)
        // The presenter and the fragment must exist before selectRoute runs at the end of
        // onCreate, since it calls into both.
        presenter = RouteSheet(this, extra, this, this)

        val items = ArrayList<Route>()
        service = extra
        busStop = selectedBusStop
        this.routes = routes

        val fm = supportFragmentManager
        sinopticoFragment = BusMapFragment().also {
            it.arguments = Bundle().also { arg ->
                arg.putParcelableArrayList("routes", routes)
            }
        }
        fm.beginTransaction().apply {
            add(R.id.container, sinopticoFragment!!)
            commit()
        }
        // Runs the add now instead of later, so the fragment is attached before selectRoute calls
        // showRoute on it.
        fm.executePendingTransactions()

        // ServiceDetails fields are packed into Route fields under other names (destination into
        // direction, direction into variantCode, origin into dayType, name into headSign) so that
        // RouteRepository can choose one. The lookup after the choice reverses exactly this
        // mapping, so both places must change together.
        for (route in routes) {
            items.add(
                Route(
                    code = route.headsign,
                    mode = 3/*SINOPTICO*/,
                    direction = route.destination,
                    variantCode = route.direction,
                    dayType = route.origin,
                    shape_id = "",
                    schedule = route.segments,
                    color = route.summary,
                    headSign = route.name,
                    sequence = listOf(),
                    resourceId = route.sequence
                )
            )
        }
        // Keys are ServiceDetails destinations. The group whose destination equals the search
        // item's code narrows the candidates; otherwise every route is considered.
        val servicesFilter = items.groupBy {
            it.direction
        }
        val selected = servicesFilter.entries.firstOrNull {
            it.key == extra.code
        }?.value
        // Falls back to the first narrowed candidate and then to the first route. With no routes,
        // selectRoute is never called.
        val selectedRoute: Route? = RouteRepository(this).pickRouteForToday(selected?: items) ?: selected?.firstOrNull() ?: items.firstOrNull()
        if (selectedRoute != null) {
            // Matches on the four packed fields; first throws NoSuchElementException if no route
            // matches.
            val nearestRoute: ServiceDetails = routes.first {
                it.origin == selectedRoute.dayType
                        && it.name == selectedRoute.headSign
                        && it.direction == selectedRoute.variantCode
                        && it.destination == selectedRoute.direction
            }
            selectRoute(nearestRoute)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        return true
    }


    /**
     * The stop menu item closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.stop -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Polling runs only while the activity is started: onStart begins it and onStop disposes it.
     */
    override fun onStart() {
        super.onStart()
        onRefresh()
    }

    override fun onStop() {
        super.onStop()

        refreshSubscription?.dispose()
    }

    override fun getTitleText(): String = String.format("Servicio %s", service?.label)

    /**
     * A route without stops cannot be laid out, so it is reported as a non-fatal error and
     * ignored, and the current route stays in place.
     */
    private fun selectRoute(selectedRoute: ServiceDetails) {
        val location = LocationProvider.getInstance().getLastLocation()

        if (selectedRoute.stops.isEmpty()) {
            FirebaseCrashlytics.getInstance().setCustomKey("route", selectedRoute.name + ", " + selectedRoute.destination)
            FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("NON FATAL: Sinoptico Activity route with empty stops"))
            return
        }

        val previousRoute = this.selectedRoute
        this.selectedRoute = selectedRoute
        // Fills busStop only while it is still null, so the intent stop, or the first nearest
        // stop, survives route changes.
        busStop = busStop ?:  selectedRoute.stops.sortedBy {
            it.distanceTo(location)
        }.firstOrNull()

        presenter?.showRoute(selectedRoute)
        sinopticoFragment?.showRoute(selectedRoute, service)
        // A new destination needs new data, so the poll restarts with firstLoad reset. On the
        // first call previousRoute is null, so this branch runs for any non-null destination. The
        // same destination reuses the stored data.
        if (previousRoute?.destination != selectedRoute.destination) {
            refreshSubscription?.dispose()
            firstLoad = true
            onRefresh()
        } else {
            bindSinopticData()
        }
    }

    /**
     * First pass: within a row the buses arrive in ascending order of fraction. Each bus joins the
     * open group if it lies within 0.275 of the group's distance; otherwise that group is closed
     * and a new one is opened. Example: with an open group at 0.10, a bus at 0.30 joins it (gap
     * 0.20) and a bus at 0.70 starts a new group.
     */
    private fun List<StopBusDistances>.toRouteSegments(): List<StopBuses> = map {
        var lastGroup: BusGroup? = null
        val row = StopBuses(it.stop, emptyList())
        // Buses closer than 0.275 of a segment are shown as one group
        it.buses.forEach { entry ->
            lastGroup?.let { group ->
                if (abs(group.distance - entry.second) < 0.275) {
                    group.addBus(entry)
                } else {
                    row.addBus(group)
                    lastGroup = BusGroup().apply { addBus(entry) }
                }
            } ?: run {
                lastGroup = BusGroup().apply { addBus(entry) }
            }
        }
        // The last open group is never closed inside the loop, so it is added here.
        lastGroup?.let { group ->
            row.addBus(group)
        }
        row
    }.let {
        // Second pass: the last group of a row that lies beyond 0.75 is copied into the next row
        // at its distance minus 1.01, placing it just before that row's stop. The carried group of
        // the last row is dropped.
        val segments = mutableListOf<StopBuses>()
        var lastGroup: BusGroup? = null
        // A group near the end of a segment is carried into the next one, merging with its first group when close
        it.forEach { row ->
            lastGroup?.let { group ->
                val first = row.buses.firstOrNull()
                // Example: a carried group at 0.90 lands at -0.11. If the next row is empty or its
                // first group is at 0.30 (gap 0.41), a separate group is added at -0.11. If the
                // first group is at 0.05 (gap 0.16), the two merge.
                if(first == null || !(abs(first.distance - (group.distance - 1.01)) < 0.275)) {
                    segments.add(row.apply {
                        addBus(
                            BusGroup().apply {
                                distance = group.distance - 1.01
                                buses = group.buses
                            }
                        )
                    })
                } else {
                    // Merge: the carried group, which is still the object listed in the previous
                    // row, gains the first group's buses at their distance plus 1. The first group
                    // then takes the carried position and buses, so both rows show the combined
                    // set.
                    for (bus in first.buses) {
                        group.addBus(Pair(bus, first.distance + 1))
                    }
                    first.apply {
                        distance = group.distance - 1.01
                        buses = group.buses
                    }
                    segments.add(row)
                }
            } ?: run {
                segments.add(row)
            }
            // Only groups past 0.75 are carried, and of those only the last.
            lastGroup = row.buses.filter {
                it.distance > 0.75
            }.let { groups ->
                groups.lastOrNull()
            }
        }
        segments
    }

    // Buses short of the expected distance are moved back to the previous stop's segment
    private fun alignSegments(entries: List<StopBusDistances>): List<StopBusDistances> = mutableListOf(
        StopBusDistances(StopInfo("", ""), emptyList())
    ).apply {
        // The output starts with an empty placeholder row, so it has one more row than entries. A
        // bus below 0.932 of its segment moves to the previously added row with 0.068 added; the
        // others stay with 0.932 subtracted. A stop's row therefore spans from 0.932 of its own
        // segment to 0.932 of the next. Example: 0.50 becomes 0.568 in the previous row, and 0.95
        // becomes 0.018 in its own row.
        val nextSegment = 1
        val expectedDistance = 0.932
        entries.forEach { stop ->
            val newStop = StopBusDistances(stop.stop, mutableListOf())
            stop.buses.forEach {
                if(it.second < expectedDistance) {
                    // last() is the row added for the previous stop, or the placeholder when this
                    // is the first stop.
                    last().addBus(Pair(it.first, it.second + (nextSegment - expectedDistance)))
                } else {
                    newStop.addBus(Pair(it.first, it.second - expectedDistance))
                }
            }
            add(newStop)
        }
    }

    /**
     * Centers the map on the first bus of the group. An empty group only collapses the sheet and
     * logs the single-bus event.
     */
    override fun onBusGroupSelected(data: BusGroup) {
        presenter?.collapseSheet()
        data.buses.firstOrNull()?.also { bus ->
            sinopticoFragment?.focusLocation(bus.latitude, bus.longitude)
        }
        if (data.buses.size > 1) {
            TranSappApplication.logDebug(AnalyticsEvents().busGroupClickEvent())
        } else {
            TranSappApplication.logDebug(AnalyticsEvents().singleBusClickEvent())
        }
    }

    override fun onStopSelected(stop: Stop) {
        TranSappApplication.logDebug(AnalyticsEvents().stopClickEvent())
        presenter?.collapseSheet()
        sinopticoFragment?.focusStop(stop)
    }

    /**
     * One calculator measures distances along the route points for both buses and stops, and they
     * are then sorted together. Walking that order, every stop closes a row that holds the buses
     * met since the previous stop. Buses beyond the last stop belong to no row and are dropped.
     */
    private fun buildSinopticEntries(sinopticData: SinopticData, stops: List<Stop>, segments: List<LatLng>): List<StopBusDistances> {
        val calculator = DistanceCalculator().apply {
            this.segments = segments.map {
                LocationPoint(it.latitude, it.longitude)
            }
        }
        return (sinopticData.machines.map { bus ->
            BusDistance(bus, calculator.distanceTo(
                LocationPoint(bus.latitude, bus.longitude)
            ))
        } + stops.map {
            // Uses the server's stop info when its code matches, and otherwise a new one built
            // from the database stop. Either way, the database name and stop object are attached.
            StopDistance(
                (sinopticData.stops.firstOrNull { s -> s.code == it.code } ?: StopInfo(it.code, it.name)).also { stopInfo ->
                    stopInfo.name = it.name
                    stopInfo.dbStop = it
                },
                calculator.distanceTo(
                    LocationPoint(it.latitude, it.longitude)
                )
            )
        }).sortedBy {
            it.distance
        }.let { group ->
            val result = mutableListOf<StopBusDistances>()
            val buses: MutableList<BusDistance> = mutableListOf()
            var lastStop: StopDistance? = null
            group.forEach {
                (it as? BusDistance)?.let { bus ->
                    buses.add(bus)
                }
                (it as? StopDistance)?.let { stop ->
                    result.add(
                        buildSegment(buses, lastStop, stop)
                    )
                    // buildSegment has already mapped the buses into its own list, so clearing
                    // here only makes the next row start empty.
                    buses.clear()
                    lastStop = stop
                }
            }
            result
        }
    }

    /**
     * Converts each bus's distance into its fraction of the way from the previous stop (or from 0
     * for the first stop) to this stop, and stores the distance still remaining to this stop on
     * the bus. Example: with stops at 1200 and 1600 and a bus at 1500, the fraction is 300/400 =
     * 0.75 and the remaining distance is 100. Two stops at the same distance give a zero length
     * and a non-finite fraction.
     */
    private fun buildSegment(buses: List<BusDistance>, previousStop: StopDistance?, nextStop: StopDistance): StopBusDistances =
        nextStop.let { stop ->
            val startDistance = previousStop?.distance ?: 0.0
            val segmentLength = stop.distance - startDistance
            val stopInfo = nextStop.stop
            val distance = buses.map { bus ->
                Pair(bus.bus, (bus.distance - startDistance) / segmentLength).apply {
                    first.setDistance(stop.distance - bus.distance)
                }
            }
            StopBusDistances(stopInfo, distance.toMutableList())
        }
}
