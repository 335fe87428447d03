/*
 * Error callback for Rx subscriptions that discards every error it receives.
 */
package cl.solrotec.isci.transportinspector.sinoptico.map

internal object IgnoreErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) { /* Ignore error */ }
}
