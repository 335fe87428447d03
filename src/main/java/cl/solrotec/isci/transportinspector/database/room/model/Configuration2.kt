/*
 * Room entity for the configuration table that stores one string value under each unique string
 * key, with conf_key as the primary key.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "configuration", primaryKeys = ["conf_key"])
data class Configuration2(@ColumnInfo(name = "conf_key") val key: String, @ColumnInfo(name = "conf_value") val value: String) {
    override fun toString(): String {
        return "Configuration(key=$key, value=$value)"
    }

}
