/*
 * Shows the details of one fare load point, which arrives as a parcelable intent extra under the
 * key "FARE_LOAD_POINT". In onCreate the name, entity, address, schedule and services are written
 * into their text views. The comma-separated schedule and services strings are shown one entry per
 * line, and the services get a bullet on each line. The single menu item closes the screen.
 */
package cl.solrotec.isci.transportinspector.infoDetail.fareLoadPoint

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class FareLoadPointDetailActivity : BaseTitleActivity() {

    override fun getTitleText(): String {
        return "Punto BIP!"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fare_load_detail)

        // The extra is required: if it is missing, the !! throws and the activity fails inside
        // onCreate.
        val fp = intent.extras?.getParcelable<Farepoint>("FARE_LOAD_POINT")!!

        // Nombre
        findViewById<TextView>(R.id.point_name).text = fp.name

        // Entidad
        findViewById<View>(R.id.point_entity_layout).visibility = if (fp.entity.isEmpty()) View.GONE else View.VISIBLE
        // The text is set even when the entity is empty, because the entity is hidden by the
        // visibility of its enclosing layout instead.
        findViewById<TextView>(R.id.point_entity).text = fp.entity

        findViewById<TextView>(R.id.point_address).text = fp.address

        // Horario
        if (fp.schedule.isEmpty()) {
            (findViewById<TextView>(R.id.point_schedule)).text = "Sin horario definido"
        } else {
            // For example, "Lun-Vie 9:00, Sab 10:00" becomes two lines. Only the pieces after the
            // first are trimmed, so any leading space on the first piece is kept.
            val schedules = fp.schedule.split(",")

            findViewById<TextView>(R.id.point_schedule).apply {
                text = schedules.first()

                schedules
                    .drop(1)
                    .forEach {
                        // The platform line separator is appended before every entry except the
                        // first, so there is no trailing blank line.
                        append(System.getProperty("line.separator"))
                        append(it.trim())
                    }
            }
        }

        // Servicios
        val servicios = fp.services.split(",")
        // Unlike the schedule, services has no empty check: splitting an empty string gives one
        // empty item, so a single bare bullet is shown.
        findViewById<TextView>(R.id.point_services).apply {
            text = "•   ${servicios.first()}"

            servicios
                .drop(1)
                .forEach {
                    append(System.getProperty("line.separator"))
                    append("•   ${it.trim()}")
                }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_stop, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes to the default handling in the superclass.
        return if (item.itemId == R.id.stop) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
