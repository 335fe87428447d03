package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Route
import io.reactivex.Flowable

@Dao
interface RouteDao {
    @Query("Select * from route where routeId = :routeId") fun getByRouteId(routeId: String): Flowable<MutableList<Route>>

    @Query("Select * from route ") fun getAll(): Flowable<MutableList<Route>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)fun insertAll(routes:MutableList<Route>)

    @Query("Delete from route") fun deleteAll()

    @Query("Select R.* from route R WHERE R.routeId in (:ids)") fun getRoutesByIds(ids: List<String>): Flowable<MutableList<Route>>

    /**
     * Plain substring matching: short name "10" also matches a stop serving "110", so results can
     * include routes the stop does not serve.
     */
    @Query("Select R.* from route R , stop S WHERE S.stop_id == :stopId and (S.routesServed LIKE '%'  || R.shortName ||  '%')") fun getByStopId(stopId: String): Flowable<MutableList<Route>>
}
