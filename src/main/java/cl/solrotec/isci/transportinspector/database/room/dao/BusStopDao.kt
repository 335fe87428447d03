/*
 * Room queries on the stop table, each returning an RxJava Single that runs once when subscribed.
 * Rows are matched by code, name or the services text column.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import io.reactivex.Single

@Dao
interface BusStopDao {
    /**
     * Substring match: routeId "10" also matches stops whose services text contains "101" or
     * "210".
     */
    @Query("select * from stop where services LIKE ('%' || :routeId || '%')") fun getByRouteId(routeId: String): Single<List<Stop>>

    /**
     * stopCode is used as given, so a prefix search needs a trailing % from the caller; without
     * one only whole-code matches return.
     */
    @Query("select * from stop where code like :stopCode") fun findByPidPrefix(stopCode: String): Single<List<Stop>>

    /**
     * Despite its name, matches the pattern against the name column, not the code.
     */
    @Query("select * from stop where name like :pattern") fun findByPidPattern(pattern: String): Single<List<Stop>>

    @Query("select * from stop where code in (:ids)") fun findByIds(ids: List<String>): Single<List<Stop>>

    /**
     * With no matching row the Single ends in an error rather than emitting null.
     */
    @Query("select * from stop where code = :id") fun findByPid(id:String): Single<Stop>

    @Query("select * from stop where code in (:codes)") fun findByCodes(codes: List<String>): Single<List<Stop>>

    /**
     * Stops whose title (the name of a mode 1 stop, the code of any other) is in the list.
     */
    @Query("select * from stop where (mode = 1 and name in (:titles)) or (mode != 1 and code in (:titles))") fun findByTitles(titles: List<String>): Single<List<Stop>>

    /**
     * A stop whose primary key already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(stops:List<Stop>)

    @Query("Delete from stop") fun deleteAll()

    @Query("select * from stop") fun findAll(): Single<List<Stop>>
}
