/*
 * Runs the city-change flow: it first shows CityListFragment in the container, then swaps in
 * CityUpdateFragment when a city that is not the current one is picked. When the update reports
 * back, the screen closes. The activity implements both fragment listener interfaces because each
 * fragment casts its host context to its interface in onAttach.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.os.Bundle
import android.view.Menu
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class ChangeCityActivity :
  BaseTitleActivity(),
  CityListFragment.CitySelectedListener,
  CityUpdateFragment.CityUpdateListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_city_change)

    // After a recreation the fragment manager restores the list itself.
    if (savedInstanceState == null)
      supportFragmentManager.beginTransaction().add(R.id.container, CityListFragment()).commit()
  }

  override fun getTitleText(): String {
    return "Cambiar de ciudad"
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)

    // Turns on the up arrow in the action bar; this menu adds no items of its own.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    return true
  }

  /**
   * The list fragment is replaced without a back-stack entry, so pressing back here leaves the
   * activity instead of returning to the list.
   */
  override fun onCitySelected(zoneData: ZoneSelection) {
    val cityUpdateFragment = CityUpdateFragment.newInstance(zoneData)
    try {
      supportFragmentManager.beginTransaction().replace(R.id.container, cityUpdateFragment).commit()
    } catch (e: IllegalStateException) {
      // the transaction can't be committed once the state is saved; it is skipped
    }
  }

  /**
   * CityUpdateFragment calls this after both a failed change and a completed one, so the screen
   * closes either way.
   */
  override fun onCityUpdateFailed() {
    this.finish()
  }
}
