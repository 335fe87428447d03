package cl.solrotec.isci.transportinspector.database.room.model

data class MetroPredictionData(
    val antennaId: String,
    val measureStationId: List<String>,
    val carrier: String) {

    /**
     * The measureStationId list is printed with List's own bracketed format.
     */
    override fun toString(): String {
        return "MetroPredictionData(antennaId=$antennaId, measureStationId=$measureStationId," +
                " carrier=$carrier)"
    }

}
