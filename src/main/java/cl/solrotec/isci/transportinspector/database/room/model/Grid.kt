package cl.solrotec.isci.transportinspector.database.room.model

data class Grid(
    val latIndex: Int,
    val lonIndex: Int,
    val stops: List<String>,
    val services: List<String>,
    val segments: List<String>,
    val farepoints: List<String>
) {
    /**
     * Prints the indices as iLat and iLon rather than the property names.
     */
    override fun toString(): String {
        return "Grid(iLat=${latIndex}, iLon=${lonIndex}, stops=$stops, services=$services, segments=$segments, farepoints=$farepoints)"
    }
}
