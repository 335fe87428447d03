package cl.solrotec.isci.transportinspector.map.marker

import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor

/**
 * A point the main map marks during a metro trip: the station the cells predict, on its line.
 */
class ReportMarker(val stop: StationPredictor.StationData, val route: String)
