/*
 * Room entity for one cell of the grid table, keyed by the pair of integer indices iLat and iLon,
 * holding lists of string identifiers for the stops, services, segments and farepoints in that
 * cell.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "grid", primaryKeys = ["iLat", "iLon"])
data class Grid(
    @ColumnInfo(name = "iLat") val latIndex: Int,
    @ColumnInfo(name = "iLon") val lonIndex: Int,
    val stops: List<String>,
    val services: List<String>,
    val segments: List<String>,
    val farepoints: List<String>
) {
    override fun toString(): String {
        return "Grid(iLat=${latIndex}, iLon=${lonIndex}, stops=$stops, services=$services, segments=$segments, farepoints=$farepoints)"
    }
}
