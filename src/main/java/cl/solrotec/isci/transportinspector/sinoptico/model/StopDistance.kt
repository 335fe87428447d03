/*
 * Pairs a stop with its distance, exposed through SinopticoActivity.Distanced. toString prints the
 * stop code and the distance.
 */
package cl.solrotec.isci.transportinspector.sinoptico.model

import cl.solrotec.isci.transportinspector.model.StopInfo
import cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity

class StopDistance(val stop: StopInfo,
                   override val distance: Double) : SinopticoActivity.Distanced {

    override fun toString(): String {
        return "${stop.code}: $distance"
    }
}
