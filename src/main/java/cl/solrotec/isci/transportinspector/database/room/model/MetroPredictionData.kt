/*
 * Room entity for the metroPrediction table whose primary key combines antennaId, carrier and the
 * station list. The measureStationId property is stored under the column name measureStationIds.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "metroPrediction", primaryKeys = ["measureStationIds", "antennaId", "carrier"])
data class MetroPredictionData(
    val antennaId: String,
    @ColumnInfo(name = "measureStationIds") val measureStationId: List<String>,
    val carrier: String) {

    override fun toString(): String {
        return "MetroPredictionData(antennaId=$antennaId, measureStationId=$measureStationId," +
                " carrier=$carrier)"
    }

}
