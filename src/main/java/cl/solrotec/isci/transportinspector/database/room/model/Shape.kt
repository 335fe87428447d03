/*
 * Room row for one shape point; id, coordinates and sequence (column seq) together form the
 * primary key.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "shape", primaryKeys = ["id", "latitude", "longitude", "seq"])
data class Shape (
    val id: String,
    val latitude: Double,
    val longitude: Double,
    @ColumnInfo(name = "seq") val sequence: Int
)
