package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import io.reactivex.Flowable

@Dao
interface BusStopDao {
    /**
     * Substring match on the served routes text, so route "1" also matches stops serving "10" or
     * "21".
     */
    @Query("select * from stop where routesServed LIKE ('%' || :routeId || '%')") fun getByRouteId(routeId: String): Flowable<MutableList<Stop>>

    /**
     * Uses LIKE, so "%" or "_" in the argument act as wildcards, and matching ignores ASCII case.
     */
    @Query("select * from stop where stopCode like :stopCode") fun getByStopCode(stopCode: String): Flowable<MutableList<Stop>>

    @Query("select * from stop where stop_id in (:ids)") fun getByIds(ids: MutableList<String>): Flowable<MutableList<Stop>>

    /**
     * Emits a single stop; if no row matches, no item is emitted.
     */
    @Query("select * from stop where stop_id = :id") fun getById(id:String): Flowable<Stop>

    @Query("select * from stop where stopCode in (:codes)") fun getByCodes(codes: MutableList<String>): Flowable<MutableList<Stop>>

    /**
     * Stops with an existing primary key are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(stops:MutableList<Stop>)

    @Query("Delete from stop") fun deleteAll()

    @Query("select * from stop") fun getAll(): Flowable<MutableList<Stop>>
}
