package cl.solrotec.isci.transportinspector.database.room.model

/**
 * One point of a route shape; sequence gives the point's order along the shape.
 */
data class Shape (
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val sequence: Int
)
