/*
 * Shows a metro station's detail screen as two swipeable pages, a station page and an alerts page,
 * in a ViewPager tied to a TabLayout. The station comes in as a Parcelable under "BUS_STOP",
 * either from the intent or from the saved state, and onSaveInstanceState writes it back under the
 * same key. onCreate builds the fragments only when both the station and getStopInfo() are
 * present. onStopInfoLoaded later pushes fresh events and alerts into those fragments. Each alert
 * is paired with a 1/0 read flag from AlertPreferences, and report edits are written to the stop
 * info and passed to PeriodicRequester.
 */
package cl.solrotec.isci.transportinspector.infoDetail.stop.metroStation

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.infoDetail.BaseInfoActivity
import cl.solrotec.isci.transportinspector.infoDetail.reports.ReportsFragment
import cl.solrotec.isci.transportinspector.infoDetail.reports.StopAlertsFragment
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import com.google.android.material.tabs.TabLayout

class MetroDetailsActivity : BaseInfoActivity(), ReportsFragment.OnReportUpdateListener{
    /**
     * Created in onCreate; the pager adapter's instantiateItem replaces two of them with the
     * instances the FragmentManager actually attaches, so later updates reach the shown pages.
     */
    private var stationFragment: MetroStationFragment? = null
    private var infoFragment: ReportsFragment? = null
    private var alertsFragment: StopAlertsFragment? = null

    /**
     * Stays null when neither the intent nor the saved bundle carried a station, in which case
     * onCreate builds no pages.
     */
    private var busStop: MetroStationData? = null

    companion object {
        /**
         * Values a caller may pass under "SELECTED_PAGE" to pick the first page shown.
         */
        private const val PAGE_INFO = "Info"
        private const val PAGE_ALERTS = "Alerts"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metro_details)

        // Intent extras win over the saved bundle; the saved copy is only used when the intent has
        // none.
        busStop = intent.extras?.getParcelable("BUS_STOP") ?: savedInstanceState?.getParcelable("BUS_STOP")

        // Both the station and the cached stop info must be non-null, or the pager gets no adapter
        // at all.
        busStop?.let { stationData ->
            getStopInfo()?.let { stopInfo ->
                val selectedPage = intent.extras?.getString("SELECTED_PAGE", PAGE_INFO)

                val viewPager = findViewById<ViewPager>(R.id.view_pager)

                // The adapter's getItem dereferences the fragments with !!, so they must be
                // created (below) before the pager first asks for a page.
                val pagerAdapter = StopPagerAdapter(supportFragmentManager)

                viewPager.adapter = pagerAdapter

                // "Alerts" opens index 1; "Info", a missing extra (which defaults to "Info") or
                // any other string opens index 0.
                viewPager.currentItem =
                    when(selectedPage) {
                        PAGE_ALERTS -> 1
                        else -> 0
                    }

                viewPager.addOnPageChangeListener( object: ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageSelected(position: Int) {}

                })

                val tabLayout = findViewById<TabLayout>(R.id.sliding_tabs)
                tabLayout.setupWithViewPager(viewPager)

                // One flag per alert, in getAlerts() order: 1 when already read for this station,
                // 0 otherwise, e.g. three alerts with only the second read give [0, 1, 0].
                val readAlerts = ArrayList<Int>()

                stopInfo.getAlerts()?.forEach{alert ->
                    val alertPreferences = AlertPreferences()

                    if(alertPreferences.isAlertRead(alert, stationData.station))
                        readAlerts.add(1)
                    else
                        readAlerts.add(0)
                }

                stationFragment = MetroStationFragment.newInstance(stationData)
                infoFragment = ReportsFragment.newInstance(stopInfo.getEvents(), stationData.station)
                alertsFragment = StopAlertsFragment.newInstance(stopInfo.getAlerts(), readAlerts, stationData.station)

                supportActionBar?.elevation = 0.0f
            }
        }
    }

    override fun getTitleText(): String {
        // With no station the interpolation renders the text "null" after the prefix.
        return "Estación ${busStop?.station?.name}"
    }

    /**
     * Recomputes the read flags exactly as onCreate does; busStop!! throws if no station was
     * loaded, and fragments that were never created are skipped by the safe calls.
     */
    override fun onStopInfoLoaded(stopInfo: MainData) {
        setStopInfo(stopInfo)

        val readAlerts = ArrayList<Int>()

        stopInfo.getAlerts()?.forEach{alert ->
            val alertPreferences = AlertPreferences()

            if(alertPreferences.isAlertRead(alert, busStop!!.station))
                readAlerts.add(1)
            else
                readAlerts.add(0)
        }

        infoFragment?.updateReports(stopInfo.getEvents())
        alertsFragment?.updateAlerts(stopInfo.getAlerts(), readAlerts)
    }

    /**
     * The R.id.stop menu item closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outBundle: Bundle) {
        // Counterpart of the lookup in onCreate, so a recreated activity finds the same station.
        outBundle.putParcelable("BUS_STOP", busStop)
        super.onSaveInstanceState(outBundle)
    }

    /**
     * Keeps the cached stop info and the shared poller holding the same event list.
     */
    override fun onReportsUpdated(newEvents: ArrayList<Event>) {
        getStopInfo()?.setEvents(newEvents)
        PeriodicRequester.instance.pushEvents(newEvents)
    }

    /**
     * Two fixed pages: position 0 is the station fragment and any other position the alerts
     * fragment; titles are indexed by the same position.
     */
    private inner class StopPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
        private val pageCount = 2

        private val pageTitles = arrayOf("Información", "Alertas")

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            return when(position) {
                0 -> stationFragment!!
                else -> alertsFragment!!
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }

        /**
         * After recreation the FragmentManager can hand back a restored fragment instead of
         * calling getItem; storing it here keeps the activity's fields pointing at the visible
         * instance.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            when(position) {
                0 -> stationFragment = fragment as MetroStationFragment
                else -> alertsFragment = fragment as StopAlertsFragment
            }
            return fragment
        }

    }
}
