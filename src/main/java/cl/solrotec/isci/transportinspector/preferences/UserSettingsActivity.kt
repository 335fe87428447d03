/*
 * Hosts SettingsFragment in the container under a fixed title, with the action bar's up button
 * shown.
 */
package cl.solrotec.isci.transportinspector.preferences

import android.os.Bundle
import android.view.Menu

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class UserSettingsActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, SettingsFragment()).commit()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        // Returning true lets the options menu be shown.
        return true
    }

    override fun getTitleText(): String {
        // The title is hardcoded here rather than taken from a string resource.
        return "Configuraciones"
    }

}
