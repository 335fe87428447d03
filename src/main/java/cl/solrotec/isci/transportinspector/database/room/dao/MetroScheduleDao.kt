/*
 * Bulk reload of the metroSchedule table plus a read of all rows.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule
import io.reactivex.Single

@Dao
interface MetroScheduleDao {
    /**
     * Returns every schedule row, in no guaranteed order.
     */
    @Query("select * from metroSchedule") fun getAll(): Single<List<MetroSchedule>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(schedules:List<MetroSchedule>)

    @Query("Delete from metroSchedule") fun deleteAll()
}
