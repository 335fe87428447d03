package cl.solrotec.isci.transportinspector.preferences

import android.os.Bundle
import android.view.Menu

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class UserSettingsActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val fm = supportFragmentManager
        val fragment = SettingsFragment()
        fm.a().a(R.id.container, fragment).a()
    }
    /**
     * The super result is ignored, so the menu is always shown with the back arrow enabled.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.supportActionBar?.e(true)
        this.supportActionBar?.d(true)
        return true
    }

    override fun getTitleText(): String {
        // A fixed literal, not a string resource, so it does not follow the device language.
        return "Configuraciones"
    }

}
