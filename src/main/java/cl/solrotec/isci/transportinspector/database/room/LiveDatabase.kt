/*
 * Bundles one list per entity, matching the nine entities registered in AppDatabase, so a whole
 * dataset can be handled as a single value.
 */
package cl.solrotec.isci.transportinspector.database.room

import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.database.room.model.Grid
import cl.solrotec.isci.transportinspector.database.room.model.MetroMapperData
import cl.solrotec.isci.transportinspector.database.room.model.MetroPredictionData
import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Shape
import cl.solrotec.isci.transportinspector.database.room.model.Stop

/**
 * Being a data class, equals and hashCode compare all nine lists element by element, which costs
 * time proportional to the full dataset.
 */
data class LiveDatabase(
    val busStops: List<Stop>,
    val gridElements: List<Grid>,
    val routes: List<Route>,
    val keys: List<Configuration2>,
    val farepoints: List<Farepoint>,
    val shapes: List<Shape>,
    val metroSchedule: List<MetroSchedule>,
    val metroMapper: List<MetroMapperData>,
    val metroPredictor: List<MetroPredictionData>
) {
    /**
     * Keeps the generated format but prints every element of every list, so the string can be very
     * long for a full dataset.
     */
    override fun toString(): String {
        return "LiveDatabase(busStops=$busStops, gridElements=$gridElements, routes=$routes, keys=$keys, farepoints=$farepoints, shapes=$shapes, metroSchedule=$metroSchedule, metroMapper=$metroMapper, metroPredictor=$metroPredictor)"
    }
}
