/*
 * Maps a cell identity to a metro station and publishes a station only once it has been seen
 * steadily. predict finds the measure-station rows for the cell and narrows them by carrier or by
 * uniqueness. It then resolves the station mappings, attaches the route colour and delivers the
 * result on the main thread. Every result is recorded in the history. The last published station,
 * retryCount and fallbackCount, kept across calls, decide whether the result reaches the subject
 * behind predictions(). reset clears that state.
 */
package cl.solrotec.isci.transportinspector.tracking.metro.prediction

import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.model.MetroMapperData
import cl.solrotec.isci.transportinspector.display.PredictionHistory
import cl.solrotec.isci.transportinspector.display.LetterShift
import cl.solrotec.isci.transportinspector.cell.identity.CellId
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlin.math.abs

class StationPredictor(
        private val logger: PredictionHistory,
        carrier: String) {
    data class Prediction(val stationData: StationData?, val cellData: CellId)
    data class StationData(val line: String, val color: String, val stationName: String, val latitude: Double, val longitude: Double, val code: String)

    /**
     * Predictor rows are compared against this shifted form of the carrier, not the raw string
     * passed in.
     */
    private val carrierName = LetterShift.shift(carrier)
    /**
     * As a BehaviorSubject, it replays the last published prediction to each new subscriber of
     * predictions().
     */
    private val subject = BehaviorSubject.create<Prediction>()
    private val database: AppDatabase

    /**
     * The station last pushed to the subject; incoming results are compared with its code.
     */
    private var stationData: StationData? = null
    /**
     * Counts differing results, null or not, since the last publish.
     */
    private var retryCount = 0
    /**
     * Counts null results since the last publish, while a station was held.
     */
    private var fallbackCount = 0

    init {
        val context = TranSappApplication.getAppContext()
        database = AppDatabase.getInstance(context)
    }

    fun predictions(): Observable<Prediction> {
        return subject
    }

    /**
     * The subject is untouched, so subscribers still receive the last prediction replayed.
     */
    fun reset() {
        stationData = null
        retryCount = 0
        fallbackCount = 0
    }

    fun predict(data: CellId) {
        database.metroPredictorDao().getByStopId(data.toString()).flatMap { list ->
            when {
                // A cell with no predictor row leads to an empty mapping list and so to a null
                // station.
                list.isEmpty() -> {
                    Single.just(emptyList())
                }
                list.size == 1 -> {
                    database.metroMapperDao().getByMeasureStationId(list.first().measureStationId)
                }
                else -> {
                    // Prefer the entry of the current carrier; otherwise accept only an unambiguous station
                    val match = list.firstOrNull { it.carrier == carrierName }
                    if (match == null) {
                        // Rows with no carrier match are kept only if they share one measure
                        // station: ids 7 and 7 pass, 7 and 9 give nothing.
                        if ((list.map { it.measureStationId }).toSet().size == 1) {
                            database.metroMapperDao().getByMeasureStationId(list.first().measureStationId)
                        } else {
                            Single.just(emptyList())
                        }
                    } else {
                        database.metroMapperDao().getByMeasureStationId(match.measureStationId)
                    }
                }
            }
        }.map { mappings ->
            when {
                mappings.isEmpty() -> {
                    DataHolder(null)
                }
                mappings.size == 1 -> {
                    DataHolder(mappings.first())
                }
                else -> {
                    // After many misses, pick the other station whose code is numerically closest to the last one
                    val scannedStation = stationData
                    // Example: last code "12", candidates "11", "12" and "15"; "12" is dropped and
                    // "11", at distance 1, is chosen.
                    if (fallbackCount > 24 && scannedStation != null) {
                        val alternatives = mappings.filter { it.measureId != scannedStation.code }
                        val nearestNeighbour = alternatives.sortedBy { abs(it.measureId.toInt() - scannedStation.code.toInt()) }.firstOrNull()
                        DataHolder(nearestNeighbour)
                    } else {
                        DataHolder(null)
                    }
                }
            }
        }.flatMap { dataHolder ->
            val mappingData = dataHolder.data
            if (mappingData != null) {
                database.routeDao().getAll().map { routes ->
                    val route = routes.firstOrNull {
                        it.code == mappingData.line
                    }
                    // A line with no matching route gets black.
                    val routeColor = route?.color ?: "#000000"
                    Prediction(StationData(mappingData.line, routeColor, mappingData.stationName, mappingData.latitude, mappingData.longitude, mappingData.measureId), data)
                }
            } else {
                Single.just(Prediction(null, data))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = { prediction ->
                    logger.record(prediction)
                    // A changed station is only published once it has been seen repeatedly
                    if (prediction.stationData?.code != stationData?.code) {
                        val data = prediction.stationData
                        if (data == null) {
                            // Results equal to the current station never reset the counters. After
                            // 26 counted nulls, fallbackCount is 26, so the next null clears the
                            // station.
                            if (fallbackCount > 25) {
                                publish(prediction, data)
                            } else {
                                fallbackCount++
                                retryCount++
                            }
                        } else {
                            // The first station ever is published at once. A replacement waits
                            // until retryCount passes 4, so five differing results are absorbed
                            // and the sixth publishes. Nulls also raise retryCount, which shortens
                            // that wait.
                            if (stationData != null && retryCount <= 4) {
                                retryCount++
                            } else {
                                publish(prediction, data)
                            }
                        }
                    }
                })
    }

    /**
     * Both counters restart from zero, so the next change must build up its count anew.
     */
    private fun publish(prediction: Prediction, data: StationData?) {
        stationData = data
        retryCount = 0
        fallbackCount = 0
        subject.onNext(prediction)
    }

    /**
     * Wraps a nullable mapping, because RxJava 2 streams cannot emit null.
     */
    private data class DataHolder(val data: MetroMapperData?)
}
