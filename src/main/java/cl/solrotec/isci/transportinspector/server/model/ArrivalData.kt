package cl.solrotec.isci.transportinspector.server.model

/**
 * The next bus of a chosen service at the watched stop: its service, the seconds until it arrives
 * and where it is heading.
 */
class ArrivalData(
    val serviceName: String,
    val serviceCode: String,
    val arrivalSeconds: Long,
    val destination: String
)
