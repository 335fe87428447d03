/*
 * Route table queries. Observable results re-emit whenever Room sees the route table change, while
 * Single results read once.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Route
import io.reactivex.Observable
import io.reactivex.Single

@Dao
interface RouteDao {
    /**
     * Despite the name, filters on an exact route code.
     */
    @Query("Select * from route where code = :routeId") fun getRoutesByService(routeId: String): Observable<List<Route>>

    @Query("Select * from route where code like :pattern") fun getRoutesLike(pattern: String): Observable<List<Route>>

    @Query("Select * from route ") fun getAll(): Single<List<Route>>

    /**
     * Property form of reading all routes that keeps emitting the full list after each change.
     */
    @get:Query("Select * from route") val observableRoutes: Observable<List<Route>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)fun insertAll(routes:List<Route>)

    @Query("Delete from route") fun deleteAll()

    @Query("Select R.* from route R WHERE R.code in (:ids)") fun getRoutesByCodes(ids: List<String>): Observable<List<Route>>

    /**
     * Joins by substring test: a route counts when its code appears anywhere in the stop's
     * services text, so code "1" also matches a stop listing "10".
     */
    @Query("Select R.* from route R , stop S WHERE S.code == :stopId and (S.services LIKE '%'  || R.code ||  '%')") fun getByStopId(stopId: String): Single<List<Route>>
}
