package cl.solrotec.isci.transportinspector.sinoptico.model

import cl.solrotec.isci.transportinspector.model.VehicleStatus

class BusGroup {

    var buses: List<VehicleStatus>

    var distance: Double

    constructor() {
        buses = emptyList()
        distance = 0.0
    }

    // keeps distance as the average distance of all buses in the group
    fun addBus(busData: Pair<VehicleStatus, Double>) {
        buses += busData.first
        distance = (distance * (buses.size - 1) + busData.second) / buses.size
    }
}
