/*
 * Loads shape rows and reads them back by route or by shape.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Shape
import io.reactivex.Single

@Dao
interface ShapeDao {
    /**
     * Prefix match: routeId "10" also returns shapes whose id starts with "101", and the rows are
     * unordered.
     */
    @Query("Select * from shape where id LIKE (:routeId || '%') ") fun findByRouteId(routeId:String): Single<List<Shape>>

    /**
     * Sorted by seq so the points of one shape come back in drawing order.
     */
    @Query("Select * from shape where id = :shapeId order by seq") fun findByShapeId(shapeId: String): Single<List<Shape>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(shapes: List<Shape>)

    @Query("Delete from shape") fun deleteAll()
}
