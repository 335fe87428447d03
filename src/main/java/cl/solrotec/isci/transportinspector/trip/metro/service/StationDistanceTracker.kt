/*
 * Resolves a chosen destination stop to a column of the metro distance table and answers how many
 * stations remain from a predicted station. startTracking looks up the stop's measure ID off the
 * main thread and builds the table back on the main thread; until then countStationsUntil returns
 * -1. reset drops the target, so counts stay -1 until the next startTracking.
 */
package cl.solrotec.isci.transportinspector.trip.metro.service

import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class StationDistanceTracker {

    private var tracking = false
    private var targetIndex: Int? = null
    private var targetStop: Stop? = null
    private var distanceTable: MetroDistanceTable? = null

    fun getTargetStopName(): String? = targetStop?.name

    /**
     * tracking is set at once but the index only after the lookup. The callback runs only when the
     * lookup succeeds; a measureId that is not a number leaves targetIndex null and builds no
     * table, yet the callback still runs.
     */
    fun startTracking(targetStop: Stop, function: () -> Unit) {
        tracking = true
        this.targetStop = targetStop
        AppDatabase.getInstance(TranSappApplication.getAppContext()).metroMapperDao().getByCode(targetStop.code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = {
                targetIndex = it.measureId.toIntOrNull()
                targetIndex?.let { target ->
                    distanceTable = MetroDistanceTable(target)
                }
                function.invoke()
            })
    }

    /**
     * distanceTable is left in place, but with tracking false countStationsUntil never reads it.
     */
    fun reset() {
        tracking = false
        targetIndex = null
        targetStop = null
    }

    /**
     * Returns -1 when not tracking, when the target or table is missing, or when the prediction
     * has no station data.
     */
    fun countStationsUntil(prediction: StationPredictor.Prediction): Int {
        // A station code of 5 with target measure ID 12 reads row 4, column 11 of the table; a
        // non-numeric code makes toInt throw NumberFormatException.
        if (tracking && targetIndex != null) {
            prediction.stationData?.let {
                distanceTable?.let { table ->
                    return table.getDistance(it.code.toInt())
                }
            }
        }
        return -1
    }

}
