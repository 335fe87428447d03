/*
 * Loads and clears metroPrediction rows, read per antenna.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.MetroPredictionData
import io.reactivex.Single

@Dao
interface MetroPredictorDao {
    /**
     * The stop id is compared with antennaId; all rows for that antenna come back, or an empty
     * list.
     */
    @Query("Select * FROM metroPrediction WHERE antennaId = :stopId") fun getByStopId(stopId: String):Single<List<MetroPredictionData>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(metroPredictions: List<MetroPredictionData>)

    @Query("Delete from metroPrediction") fun deleteAll()
}
