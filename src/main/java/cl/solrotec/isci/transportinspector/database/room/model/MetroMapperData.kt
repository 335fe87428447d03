/*
 * Room entity for the metroMapper table, keyed by measureId, that links a metro station's line,
 * name and coordinates to that measureId and a gtfsId, with column names equal to the property
 * names.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.Entity

@Entity(tableName = "metroMapper", primaryKeys = ["measureId"])
data class MetroMapperData(
    val line: String,
    val stationName: String,
    val latitude: Double,
    val longitude: Double,
    val measureId: String,
    val gtfsId: String) {

    override fun toString(): String {
        return "MetroMapperData(line=$line, stationName=$stationName, latitude=$latitude, " +
                "longitude=$longitude, measureId=$measureId, gtfsId=$gtfsId)"
    }

}
