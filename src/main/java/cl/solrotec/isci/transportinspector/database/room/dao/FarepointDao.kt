/*
 * Bulk reload and lookup by id for farepoint rows.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import io.reactivex.Single

@Dao
interface FarepointDao {
    @Query("select * from farepoint where id in (:ids)") fun findByIds(ids:List<String>): Single<List<Farepoint>>

    /**
     * REPLACE overwrites rows sharing a primary key, so deleteAll followed by insertAll reloads
     * the table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(farepoints: List<Farepoint>)

    @Query("Delete from farepoint") fun deleteAll()
}
