/*
 * Holds one stop with its bus groups. addBus appends a group by replacing the list, which code
 * outside this class can only read.
 */
package cl.solrotec.isci.transportinspector.sinoptico.model

import cl.solrotec.isci.transportinspector.model.StopInfo

class StopBuses {

    val stop: StopInfo

    var buses: List<BusGroup>
        private set

    constructor(stop: StopInfo, busesData: List<BusGroup>) {
        this.stop = stop
        this.buses = busesData
    }

    fun addBus(data: BusGroup) {
        buses += data
    }
}
