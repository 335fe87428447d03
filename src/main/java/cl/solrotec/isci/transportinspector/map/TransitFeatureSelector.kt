package cl.solrotec.isci.transportinspector.map

import android.content.Context
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.utils.ServiceVisibility
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

abstract class TransitFeatureSelector(
    context: Context,
    mapboxMap: MapboxMap,
    style: Style
) : FeatureSelector(context, mapboxMap, style) {

    protected var currentIds = listOf<String>()

    /**
     * Does nothing without a stop. Data counts as changed when the size differs or any current id
     * is missing from the new list.
     */
    fun refresh() {
        val entity = dbEntity ?: return
        val newIds = ServiceVisibility.getVisibleServices(context, entity.displayName)
        val equalSize = currentIds.size == newIds.size
        val dataChanged = currentIds.any { !newIds.contains(it) }

        if (!equalSize || dataChanged) {
            onDataChanged()
        }
    }

    abstract val dbEntity: Stop?
}
