/*
 * Adds to FeatureSelector a check on the services that settings hide for the stop returned by
 * getDbEntity; refresh calls onDataChanged when that list differs from currentIds.
 */
package cl.solrotec.isci.transportinspector.map

import android.content.Context
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

abstract class TransitFeatureSelector(
    context: Context,
    mapboxMap: MapboxMap,
    style: Style
) : FeatureSelector(context, mapboxMap, style) {

    protected var currentIds = listOf<String>()

    fun refresh() {
        val entity = getDbEntity() ?: return
        val newIds = AppSqliteHelper.getSettingsInstance().getServicesNotShown(entity.code)
        val equalSize = currentIds.size == newIds.size
        // Lists are compared by size and membership only, so [a, b] against [b, a] counts as
        // unchanged.
        val dataChanged = currentIds.any { !newIds.contains(it) }

        if (!equalSize || dataChanged) {
            onDataChanged()
        }
    }

    abstract fun getDbEntity(): Stop?
}
