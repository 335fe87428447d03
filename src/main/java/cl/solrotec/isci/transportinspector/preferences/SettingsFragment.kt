/*
 * Shows the user settings: the current city with a button that opens the city chooser, and three
 * checkboxes, each bound to a boolean in the default shared preferences. onCreateView inflates the
 * layout, keeps references to the city name and map-related views, and seeds each checkbox from
 * its preference, defaulting to true, before attaching a listener that writes the new value back.
 * onStart refreshes the city name from ZoneManager and shows or hides the map header and
 * fare-point row depending on whether zone checking is enabled. Because onStart runs again when
 * the fragment becomes visible, coming back from the city chooser shows the updated values.
 */
package cl.solrotec.isci.transportinspector.preferences

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.ChangeCityActivity
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager

import java.util.Locale

class SettingsFragment: Fragment() {

    /**
     * These views are found in onCreateView and read in onStart. They are nullable because they
     * exist only after the view has been created.
     */
    private var cityNameView : TextView? = null
    private var mapHeader : View? = null
    private var farePointLayout : View? = null
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view =  inflater.inflate(R.layout.activity_settings_fragment, container, false)

            val defaultPreferences = TranSappApplication.loadDefaultPreferences()

            this.cityNameView = view.findViewById(R.id.city_name)
            val changeCityButton : View = view.findViewById<View>(R.id.change_city_button)
            changeCityButton.setOnClickListener (object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The Intent is built from the fragment's current host context.
                    val intent = Intent(context, ChangeCityActivity::class.java)
                    startActivity(intent)
                }
            })

            this.mapHeader = view.findViewById(R.id.map_header)
            this.farePointLayout = view.findViewById(R.id.fare_point_layout)
            val allowBipPoints = view.findViewById<CheckBox>(R.id.allow_bip_points)
            // The checked state is set before the listener is attached, so seeding the box does
            // not write back to preferences. An unset key reads as true.
            allowBipPoints.isChecked = defaultPreferences.getBoolean(getString(R.string.map_preference_load_fare_points), true)
            allowBipPoints.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    val edit = defaultPreferences.edit()
                    edit.putBoolean(getString(R.string.map_preference_load_fare_points), checked)
                    edit.apply()
                }
            })

            val distanceNotificationToggle = view.findViewById<CheckBox>(R.id.bus_distance_notification_toggle)
            // This follows the same pattern as the fare-point box: seed from the preference,
            // default true, then attach the writer.
            distanceNotificationToggle.isChecked = defaultPreferences.getBoolean(getString(R.string.travel_preference_distance), true)
            distanceNotificationToggle.setOnCheckedChangeListener (object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
                    val edit = defaultPreferences.edit()
                    edit.putBoolean(getString(R.string.travel_preference_distance), checked)
                    edit.apply()
                }
            })

            val stopsNotificationToggle = view.findViewById<CheckBox>(R.id.bus_stops_notification_toggle)
            stopsNotificationToggle.isChecked = defaultPreferences.getBoolean(getString(R.string.travel_preference_stops), true)
            stopsNotificationToggle.setOnCheckedChangeListener (object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
                    val edit = defaultPreferences.edit()
                    edit.putBoolean(getString(R.string.travel_preference_stops), checked)
                    edit.apply()
                }
            })

            return view
        }

    override fun onStart() {
        super.onStart()
        if (cityNameView != null) {
            // The name is uppercased with the device locale.
            cityNameView?.text = ZoneManager.getInstance().zoneName.uppercase(Locale.getDefault())
        }
        // The header and the fare-point row are always hidden or shown together; GONE also removes
        // them from the layout.
        if (!ZoneManager.getInstance().isZoneCheckEnabled) {
            this.mapHeader?.visibility = View.GONE
            this.farePointLayout?.visibility = View.GONE
        } else {
            this.mapHeader?.visibility = View.VISIBLE
            this.farePointLayout?.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
