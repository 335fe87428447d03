package cl.solrotec.isci.transportinspector.presenter

import cl.solrotec.isci.transportinspector.map.MapFragment

/**
 * What the main screen's panels ask of the screen: a destination removed from the trip panel
 * brings the running trip back to its plain state (no stop count, no arrival alerts).
 */
class MainPresenter(private val listener: MapFragment.MapListener?) {

    /**
     * Does nothing when the screen was built without a listener.
     */
    fun removeDestination() {
        listener?.onRefreshTripRequested()
    }
}
