/*
 * Maps between the station ids held in metroMapper rows, by measureId or by gtfsId.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.MetroMapperData
import io.reactivex.Single

@Dao
interface MetroMapperDao {
    /**
     * Despite its name, takes many ids and matches each against measureId.
     */
    @Query("Select * FROM metroMapper WHERE measureId in (:ids)") fun getByMeasureStationId(ids:List<String>): Single<List<MetroMapperData>>

    /**
     * Looks up by gtfsId; as a Single of one row, no match ends in an error instead of null.
     */
    @Query("Select * FROM metroMapper WHERE gtfsId = :stopId") fun getByCode(stopId: String): Single<MetroMapperData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)fun insertAll(metroMappers:List<MetroMapperData>)

    @Query("Delete from metroMapper") fun deleteAll()
}
