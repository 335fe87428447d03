package cl.solrotec.isci.transportinspector.database.room.model

/**
 * toString labels the output "Configuration", not the class name, and prints key and value.
 */
data class Configuration2(val key: String, val value: String) {
    override fun toString(): String {
        return "Configuration(key=$key, value=$value)"
    }

}
