package cl.solrotec.isci.transportinspector.count

import android.content.SharedPreferences
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Alert

class AlertPreferences {
    private val preferences: SharedPreferences = TranSappApplication.loadDefaultPreferences()

    /**
     * Marks an alert as read.
     */
    fun markAlertRead(alert: Alert, stop: Stop) {
        // The key joins alert id and stop display name, so the same alert is tracked separately
        // per stop; changing this format orphans every stored flag.
        preferences.edit().putBoolean("${alert.id}-${stop.displayName}", true).apply()
    }

    /**
     * Returns true if an alert is read, false if not.
     */
    fun isAlertRead(alert: Alert, stop: Stop) =
        preferences.getBoolean("${alert.id}-${stop.displayName}", false)

    /**
     * Returns the user's response to this alert, or -1 if he hasn't responded yet.
     */
    fun getAlertResponse(alert: Alert, stop: Stop): Int {
        // The response key is the read key plus "-response", so both values for one alert and stop
        // sit side by side.
        return preferences.getInt("${alert.id}-${stop.displayName}-response", -1)
    }

    /**
     * Returns the number of alerts of this stop still unread.
     */
    fun countUnread(alerts: List<Alert>, stop: Stop): Int {
        var count = 0
        for (alert in alerts) {
            // Uses the same key and default as isAlertRead, so an alert with no stored flag counts
            // as unread; an empty list gives 0.
            count += if (!preferences.getBoolean("${alert.id}-${stop.displayName}", false)) 1 else 0
        }
        return count
    }

    /**
     * Stores the user's response to this alert.
     */
    fun saveAlertResponse(alert: Alert, response: Int, stop: Stop) {
        preferences.edit().putInt("${alert.id}-${stop.displayName}-response", response).apply()
    }
}
