/*
 * Reads and bulk-replaces rows of the configuration table, which holds Configuration2 entities.
 */
package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import io.reactivex.Single

@Dao
interface KeyDao {
    /**
     * Returns every row; an empty table emits an empty list, not an error.
     */
    @Query("Select * from configuration") fun get(): Single<List<Configuration2>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(keys: List<Configuration2>)

    @Query("Delete from configuration") fun deleteAll()
}
