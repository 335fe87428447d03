package cl.solrotec.isci.transportinspector.pushNotifications

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Formats a message's stored date ("yyyy-MM-dd HH:mm:ss") as its day and month name; a date in
 * another form is shown as it is.
 */
class MessageDateFormatter {

    fun getMonthName(date: String): String {
        return try {
            // Parsing uses Locale.US, so the stored digits read the same on every device.
            // SimpleDateFormat ignores any text after the pattern, so only a string that fails to
            // parse is shown raw.
            val parsed = SimpleDateFormat(STORED_FORMAT, Locale.US).parse(date) ?: return date
            // The month name comes out in Spanish (Chile), whatever the device language.
            SimpleDateFormat("d MMM", Locale("es", "CL")).format(parsed)
        } catch (e: ParseException) {
            date
        }
    }

    companion object {
        const val STORED_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
