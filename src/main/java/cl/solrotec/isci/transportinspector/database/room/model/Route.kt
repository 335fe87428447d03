/*
 * Room entity for the route table, keyed by code, direction, variant, day_type and shape_id
 * together, so one route code can have rows for many directions, variants, day types and shapes.
 * headSign is stored in the name column, and variantCode is the only property that can be
 * reassigned.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "route", primaryKeys = ["code", "direction", "variant", "day_type", "shape_id"])
data class Route(
    val code: String,
    val mode: Int,
    val direction: String,
    @ColumnInfo(name = "variant") var variantCode: String,
    @ColumnInfo(name = "day_type") val dayType: String,
    val shape_id: String,
    val schedule: String,
    val color: String,
    @ColumnInfo(name = "name") val headSign: String,
    val sequence: List<String>,
    @ColumnInfo(name = "resource_id") val resourceId: Int
) {
    override fun toString(): String {
        return "Route(code=$code, mode=$mode, direction=$direction, " +
                "variantCode=$variantCode, dayType=$dayType, shape_id=$shape_id, " +
                "schedule=$schedule, color=$color, headSign=$headSign, sequence=$sequence, " +
                "resourceId=$resourceId)"
    }
}
