/*
 * Stores grid rows and fetches those whose integer cell indices fall inside a rectangle.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Grid
import io.reactivex.Single

@Dao
interface GridElementDao {
    @Query("Delete from grid") fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(grids:List<Grid>)

    /**
     * Bounds are inclusive on both axes: min 3 and max 5 returns iLat 3, 4 and 5, while min above
     * max returns an empty list.
     */
    @Query("SELECT * FROM grid WHERE iLat >= :minLatIndex AND iLat <= :maxLatIndex AND iLon >= :minLonIndex AND iLon <= :maxLonIndex") fun findInRange(minLatIndex: Int, maxLatIndex:Int, minLonIndex:Int, maxLonIndex: Int): Single<List<Grid>>
}
