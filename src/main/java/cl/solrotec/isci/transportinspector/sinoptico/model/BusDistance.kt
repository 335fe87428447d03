/*
 * Pairs a vehicle status with its distance, exposed through SinopticoActivity.Distanced. toString
 * prints the license plate and the distance.
 */
package cl.solrotec.isci.transportinspector.sinoptico.model

import cl.solrotec.isci.transportinspector.model.VehicleStatus
import cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity

class BusDistance(val bus: VehicleStatus,
                  override val distance: Double) : SinopticoActivity.Distanced {

    override fun toString(): String {
        return "${bus.licensePlate}: $distance"
    }
}
