/*
 * Tracks the app's current city zone in one shared instance and decides at startup which zone to
 * use. resolveZone asks the server for the zone at the last known location and compares it with
 * the zone saved in default preferences. It then switches directly, asks a ZoneChangeListener to
 * confirm, or falls back to the saved zone or the saved database. changeZone refreshes city data
 * and sends the cached installation id to the server for that zone; only when both succeed does it
 * record the zone in memory and in preferences. getZones lists the server's zones with the current
 * one marked, and metro availability and a tribute flag are also kept in preferences.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.content.Context
import android.location.Location
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.api.RequestTimer
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.ZoneApi
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import cl.solrotec.isci.transportinspector.model.Region
import cl.solrotec.isci.transportinspector.splashScreen.SplashRepository.SplashRepositoryImpl
import cl.solrotec.isci.transportinspector.utils.InstallationId
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.mapbox.mapboxsdk.geometry.LatLng
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The private constructor leaves the companion's instance as the only object, so every field below
 * is state shared by all callers.
 */
class ZoneManager private constructor() {
    /**
     * Stays null until changeZone completes or resolveZone falls back to the saved zone; until
     * then getZoneBounds returns two (0.0, 0.0) points and zoneName returns the placeholder name.
     */
    private var currentZone: Region? = null
    /**
     * Starts true; once markLocationUnavailable sets it false nothing here sets it back, so every
     * later resolveZone skips the server lookup and goes straight to its fallback.
     */
    private var locationFound: Boolean = true
    /**
     * 200 means valid; resolveZone's fallback sets 401, ZoneResolver copies a non-200 server
     * status or sets 400, and changeZone or resetZoneStatus restore 200.
     */
    private var zoneStatusCode = 200
    private var metroAvailable = true
    /**
     * Guards metroAvailable so preferences are read at most once; setMetroAvailable also sets it,
     * which makes later reads use the new value.
     */
    private var metroChecked = false
    private var zoneCheckEnabled = true

    interface ZoneConfirmListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Lower-left corner first, then upper-right.
     */
    fun getZoneBounds(): List<LatLng> = listOf(
        LatLng(currentZone?.lowerLeftLatitude ?: 0.0, currentZone?.lowerLeftLongitude ?: 0.0),
        LatLng(currentZone?.upperRightLatitude ?: 0.0, currentZone?.upperRightLongitude ?: 0.0),
    )

    fun isZoneValid(): Boolean {
        return zoneStatusCode == 200
    }

    val currentZoneId: String?
        get() = currentZone?.id

    val zoneName: String
        get() = currentZone?.name ?: "SIN CIUDAD SELECCIONADA"

    fun resetZoneStatus() {
        zoneStatusCode = 200
    }

    private fun setZoneStatus(zoneStatusCode: Int) {
        this.zoneStatusCode = zoneStatusCode
    }

    /**
     * andThen subscribes to associateZone only after updateCityIfNeeded completes, so a failed
     * data update never registers the zone. Work runs on the io scheduler and these callbacks on
     * the main thread.
     */
    fun changeZone(zone: Region, context: Context): Completable {
        return CityDataUpdater(SplashRepositoryImpl(), context)
                .updateCityIfNeeded(zone.id)
                .andThen(associateZone(zone.id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    setCurrentZone(zone)
                    setZoneStatus(200)
                    TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_id", zone.id).apply()
                    TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_name", zone.name).apply()
                }
                .doOnError {
                    // Clearing the id makes the next resolveZone treat the user as having no saved
                    // zone.
                    TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_id", "").apply()
                    TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_name", "SIN CIUDAD SELECCIONADA").apply()
                }
    }

    /**
     * With nothing stored this yields id "" and the placeholder name, which the resolve logic
     * treats as no saved zone.
     */
    private fun loadSavedZone(): Region {
        val id = TranSappApplication.loadDefaultPreferences().getString("gtfs_zone_id", "") ?: ""
        val name = TranSappApplication.loadDefaultPreferences().getString("gtfs_zone_name", "SIN CIUDAD SELECCIONADA") ?: "SIN CIUDAD SELECCIONADA"
        return Region.create(id, name)
    }

    fun setMetroAvailable(available: Boolean) {
        TranSappApplication.loadDefaultPreferences().edit().putBoolean("metro_available", available).apply()
        metroAvailable = available
        metroChecked = true
    }

    fun isMetroAvailable(): Boolean {
        // The stored value is read only once, later calls use the cached one
        if (!metroChecked) {
            metroChecked = true
            // Defaults to false when the value was never stored.
            metroAvailable = TranSappApplication.loadDefaultPreferences().getBoolean("metro_available", false)
        }
        return metroAvailable
    }

    /**
     * The call is built now but enqueued only on subscription. isCurrent compares against
     * currentZoneId at response time. An unsuccessful status, an empty body or an exception while
     * handling all become the same generic error; a transport failure passes its own throwable.
     */
    private fun fetchZoneForLocation(location: Location): Single<ZoneSelection> {
        val zoneCall = RetrofitClient
                .getInstance()
                .create(ZoneApi::class.java)
                .searchZone(location.latitude, location.longitude)
        return Single.create {
            RequestTimer().enqueueTimed(zoneCall, object : Callback<Region> {
                override fun onResponse(call: Call<Region>, response: Response<Region>) {
                    try {
                        if (response.isSuccessful) {
                            response.body()?.let { region ->
                                it.onSuccess(ZoneSelection(region, region.id == currentZoneId))
                            } ?: run {
                                it.onError(Exception("Couldnt load zone"))
                            }
                        } else
                            it.onError(Exception("Couldnt load zone"))
                    } catch (e: java.lang.Exception) {
                        it.onError(Exception("Couldnt load zone"))
                    }
                }

                override fun onFailure(call: Call<Region>, t: Throwable) {
                    it.onError(t)
                }
            }, "gtfs/zone/")
        }
    }

    /**
     * The resulting Completable completes on any HTTP response, error statuses included; only a
     * transport failure makes it fail.
     */
    private fun associateZone(zoneId: String): Completable {
        val retrofit: Call<ResponseBody> = RetrofitClient
                .getInstance()
                .create(ZoneApi::class.java)
                .associateZone(zoneId, mapOf(Pair("phoneId", InstallationId.getCachedId())))

        return Completable.create(ZoneManager.AssociateZoneSubscriber(retrofit))
    }

    /**
     * Any error from the location lookup, from ZoneResolver or from the Completable it returns
     * reaches onErrorResumeNext. For example, if saved id "A" exists and the lookup fails, zone A
     * becomes current and the status is unchanged. If the saved id is "", the status becomes 401,
     * the preferences are cleared and the saved database is loaded.
     */
    fun resolveZone(context: Context, listener: ZoneChangeListener): Completable {
        val currentZoneRx = if (!locationFound)
            Single.error(Throwable("User location not found"))
        else
            fetchZoneForLocation(LocationProvider.getInstance().getLastLocation())
        // The updater and the saved zone are read when resolveZone is called, not when the result
        // is subscribed.
        val updater = CityDataUpdater(SplashRepositoryImpl(), context)
        val zone = loadSavedZone()
        return currentZoneRx
                .flatMapCompletable(ZoneResolver(zone, updater, context, listener))
                .onErrorResumeNext(fun(_: Throwable): Completable {
                    // Without a saved zone or with database version "0000" the saved data is loaded instead
                    if ((zone.id == "") || (SplashRepositoryImpl().databaseVersion == "0000")) {
                        setZoneStatus(401)
                        TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_id", "").apply()
                        TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_name", "SIN CIUDAD SELECCIONADA").apply()
                        return updater.loadSavedDatabase()
                    } else {
                        setCurrentZone(zone)
                        return Completable.complete()
                    }
                })
    }

    fun setZoneCheckEnabled(enabled: Boolean) {
        zoneCheckEnabled = enabled
    }

    val isZoneCheckEnabled: Boolean
        get() = zoneCheckEnabled

    interface ZoneChangeListener {
        fun onZoneChangeRequested(currentZone: Region, requestedZone: Region, confirmListener: ZoneConfirmListener)
    }

    /**
     * Adapts a one-shot associate call to a Completable.
     */
    private class AssociateZoneSubscriber(val zoneCall: Call<ResponseBody>) : CompletableOnSubscribe {
        override fun subscribe(emitter: CompletableEmitter) {
            RequestTimer().enqueueTimed(zoneCall, callback = object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    emitter.onComplete()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    emitter.onError(t)
                }
            }, "gtfs/associateZone/")
        }
    }

    /**
     * The id is captured when getZones is called. The raw list is also stored as JSON in a
     * Crashlytics custom key. A successful response with no body yields an empty list.
     */
    private class ZoneListSubscriber(val currentZoneId: String?) : SingleOnSubscribe<List<ZoneSelection>> {
        override fun subscribe(emitter: SingleEmitter<List<ZoneSelection>>) {
            val retrofit: retrofit2.Call<List<Region>> = RetrofitClient
                    .getInstance()
                    .create(ZoneApi::class.java)
                    .zones

            RequestTimer().enqueueTimed(retrofit, object : retrofit2.Callback<List<Region>> {
                override fun onResponse(call: retrofit2.Call<List<Region>>,
                                        response: retrofit2.Response<List<Region>>) {
                    if (response.isSuccessful) {
                        FirebaseCrashlytics.getInstance().setCustomKey("GTFSZone list", Gson().toJson(response.body()))
                        emitter.onSuccess(response.body()?.map { ZoneSelection(it, it.id == currentZoneId) }
                                ?: listOf())
                    } else
                        emitter.onError(Exception("Couldnt load zones"))
                }

                override fun onFailure(call: retrofit2.Call<List<Region>>, t: Throwable) {
                    emitter.onError(t)
                }
            }, "gtfs/zones/")
        }
    }

    /**
     * zone is the saved zone, and the argument to apply is the zone the server located. Cases are
     * checked in order: a non-200 server status first, then a differing saved zone, and otherwise
     * the located zone is applied. With a saved id of "", the second case never matches, so the
     * located zone is applied without asking.
     */
    private inner class ZoneResolver(private val zone: Region,
                                     private val dataUpdater: CityDataUpdater,
                                     private val context: Context,
                                     private val listener: ZoneChangeListener) : Function<ZoneSelection, Completable> {

        override fun apply(currentZone: ZoneSelection): Completable {
            return when {
                // If the else branch re-applies the saved zone and changeZone completes, its
                // doOnComplete sets the status back to 200, replacing the copied server status.
                currentZone.zone.status != 200 -> {
                    setZoneStatus(currentZone.zone.status)
                    if ((zone.id == "") || (SplashRepositoryImpl().databaseVersion == "0000")) {
                        setZoneStatus(400)
                        TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_id", "").apply()
                        TranSappApplication.loadDefaultPreferences().edit().putString("gtfs_zone_name", "SIN CIUDAD SELECCIONADA").apply()
                        dataUpdater.loadSavedDatabase()
                    } else
                        changeZone(zone, context).cache()
                }
                // The located zone differs from the saved one, so the user is asked before switching
                zone.id != currentZone.zone.id && zone.id != "" -> {
                    // Example: saved zone A, located zone B; confirming switches to B and
                    // cancelling re-applies A.
                    Single.create(ZoneConfirmSubscriber(currentZone))
                            .flatMapCompletable(ZoneUpdateMapper(currentZone))
                }
                else ->
                    changeZone(currentZone.zone, context).cache()
            }
        }

        /**
         * The listener receives the saved zone first and the located zone second. The Single emits
         * only when the listener calls onConfirm or onCancel, so resolveZone waits until then.
         */
        private inner class ZoneConfirmSubscriber(
                private val currentZone: ZoneSelection) : SingleOnSubscribe<Boolean> {

            override fun subscribe(emitter: SingleEmitter<Boolean>) {
                listener.onZoneChangeRequested(zone, currentZone.zone, ZoneConfirmCallback(emitter))
            }

            private inner class ZoneConfirmCallback(val emitter: SingleEmitter<Boolean>) : ZoneConfirmListener {
                override fun onConfirm() {
                    emitter.onSuccess(true)
                }

                override fun onCancel() {
                    emitter.onSuccess(false)
                }
            }
        }

        private inner class ZoneUpdateMapper(private val currentZone: ZoneSelection) : Function<Boolean, Completable> {
            override fun apply(update: Boolean): Completable {
                return if (update)
                    changeZone(currentZone.zone, context).cache()
                else
                    changeZone(zone, context).cache()
            }

        }
    }

    fun getZones(): Single<List<ZoneSelection>> {
        // Each subscription sends a new request for the full zone list.
        return Single.create(ZoneListSubscriber(currentZoneId))
    }

    private fun setCurrentZone(zone: Region?) {
        currentZone = zone
    }

    fun getCity(): Region? = currentZone

    // The tribute notice is shown once per install; the flag is kept with the zone preferences.
    fun isTributeShown(): Boolean =
            TranSappApplication.loadDefaultPreferences().getBoolean("tribute_shown", false)

    fun markTributeShown() {
        TranSappApplication.loadDefaultPreferences().edit().putBoolean("tribute_shown", true).apply()
    }

    fun markLocationUnavailable() {
        locationFound = false
    }

    companion object {
        // Kotlin callers read ZoneManager.instance; the JVM name keeps it apart from getInstance().
        @get:JvmName("sharedInstance")
        val instance = ZoneManager()

        /**
         * Returns the same object as instance, for Java callers.
         */
        @JvmStatic
        fun getInstance(): ZoneManager = instance
    }

}
