/*
 * Holds one stop and the buses assigned to it, each paired with a distance. addBus appends by
 * building a new list, and only this class can reassign that list.
 */
package cl.solrotec.isci.transportinspector.sinoptico.model

import cl.solrotec.isci.transportinspector.model.StopInfo
import cl.solrotec.isci.transportinspector.model.VehicleStatus

class StopBusDistances {

    val stop: StopInfo

    var buses: List<Pair<VehicleStatus, Double>>
        private set

    constructor(stop: StopInfo, buses: List<Pair<VehicleStatus, Double>>) {
        this.stop = stop
        this.buses = buses
    }

    fun addBus(bus: Pair<VehicleStatus, Double>) {
        buses += bus
    }
}
