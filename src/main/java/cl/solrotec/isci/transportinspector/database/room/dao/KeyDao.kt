package cl.solrotec.isci.transportinspector.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import io.reactivex.Flowable

@Dao
interface KeyDao {
    /**
     * The Flowable emits again whenever the keys table changes.
     */
    @Query("Select * from keys") fun get(): Flowable<MutableList<Configuration2>>

    /**
     * REPLACE overwrites rows whose primary key already exists rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertAll(keys: MutableList<Configuration2>?)

    @Query("Delete from keys") fun deleteAll()
}
