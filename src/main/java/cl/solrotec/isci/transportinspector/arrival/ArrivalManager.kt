package cl.solrotec.isci.transportinspector.arrival

import android.util.Log
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.StopInfoApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.model.ServiceInfo
import cl.solrotec.isci.transportinspector.server.model.ArrivalData
import cl.solrotec.isci.transportinspector.utils.InstallationId
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Watches one stop for the next bus of the chosen services: asks the server for the stop's
 * predictions now and every 30 s (as the stop callouts do) and tells its observers what it found.
 */
class ArrivalManager private constructor() {

    private var services: List<ServiceInfo> = emptyList()
    private var stop: Stop? = null
    private var current: ArrivalData? = null
    // The bus already announced as arriving, so the get-on alert is posted once per bus.
    private var announcedMachine: String? = null
    private var disposable: Disposable? = null
    private val subject = PublishSubject.create<ArrivalEvent>()

    fun services(): List<ServiceInfo> = services

    fun currentData(): ArrivalData? = current

    /**
     * Forgets the last arrival and the announced bus, so the new stop's first near bus can alert
     * again; a poll already running keeps its old stop until start is called.
     */
    fun update(services: List<ServiceInfo>, stop: Stop) {
        this.services = services
        this.stop = stop
        current = null
        announcedMachine = null
    }

    fun start() {
        // Without a stop set by update nothing polls and no event is sent.
        val stop = stop ?: return
        // Disposing first keeps a single poll running when start is called again.
        disposable?.dispose()
        subject.onNext(ArrivalEventSearching())
        val api = RetrofitClient.getInstance().create(StopInfoApi::class.java)
        // The first request goes out at once, then every 30 s; requests and events run on the io
        // scheduler, not the main thread.
        disposable = Observable.interval(0, 30, TimeUnit.SECONDS, Schedulers.io())
            .subscribe {
                // A failed request counts as an answer without buses; polling goes on.
                val info = runCatching {
                    api.getStopInfo(ZoneManager.getInstance().currentZoneId, InstallationId.getCachedId(),
                        stop.code, stop.mode.toString()).execute().body()
                }.getOrNull()
                onStopInfo(info)
            }
    }

    /**
     * Pass false to end polling without an ArrivalEventStop; the announced bus is kept either way.
     */
    fun stop(notifyListeners: Boolean = true) {
        disposable?.dispose()
        disposable = null
        current = null
        if (notifyListeners) subject.onNext(ArrivalEventStop())
    }

    /**
     * Every observer shares one PublishSubject: only events sent after subscribing arrive, and
     * nothing is replayed to a late observer.
     */
    fun observe(tag: String): Observable<ArrivalEvent> =
        subject.doOnSubscribe { Log.d(TAG, "observed by $tag") }

    private fun onStopInfo(info: MainData?) {
        // Only predictions whose route names a chosen service count; of those, the earliest
        // epochTime wins.
        val bus = info?.predictions
            ?.filter { bus -> services.any { it.name == bus.route } }
            ?.minByOrNull { it.epochTime }
        if (bus == null) {
            // Without a bus of the services the last arrival stays shown, or the search goes on.
            subject.onNext(current?.let { ArrivalEventData(it) } ?: ArrivalEventSearching())
            return
        }
        val route = bus.route ?: ""
        val destination = runCatching {
            // The route lookup blocks this io thread; any failure leaves the destination empty.
            RouteRepository(TranSappApplication.getAppContext()).getRouteName(route, bus.direction ?: "").blockingFirst()
        }.getOrDefault("")
        // Example: epochTime 90 500 ms ahead gives 90 s; a time already passed gives 0, never a
        // negative count.
        val seconds = maxOf(0L, (bus.epochTime - System.currentTimeMillis()) / 1000)
        val data = ArrivalData(route, bus.routeId ?: "", seconds, destination)
        current = data
        // The alert is raised once per machineId, even though every later poll still reports the
        // bus under a minute away.
        val getOn = seconds < GET_ON_SECONDS && bus.machineId != announcedMachine
        if (getOn) announcedMachine = bus.machineId
        subject.onNext(ArrivalEventUpdate(data, getOn))
    }

    sealed class ArrivalEvent

    class ArrivalEventSearching : ArrivalEvent()

    class ArrivalEventData(private val data: ArrivalData) : ArrivalEvent() {
        fun data() = data
    }

    class ArrivalEventStop : ArrivalEvent()

    class ArrivalEventUpdate(private val data: ArrivalData, private val showGetOn: Boolean) : ArrivalEvent() {
        fun data() = data
        fun shouldShowGetOn() = showGetOn
    }

    companion object {
        private const val TAG = "ArrivalManager"
        // Under a minute away, as the server's "Llegando" label.
        private const val GET_ON_SECONDS = 60L
        /**
         * Created eagerly, so every caller shares the same services, stop and subject.
         */
        private val instance = ArrivalManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
