package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Shape
import io.reactivex.Flowable

@Dao
interface ShapeDao {
    /**
     * Prefix match: route "10" also returns shapes whose ids start with "101".
     */
    @Query("Select * from shape where shapeId LIKE (:routeId || '%') ") fun getByRouteId(routeId:String): Flowable<MutableList<Shape>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(shapes: MutableList<Shape>)

    @Query("Delete from shape") fun deleteAll()
}
