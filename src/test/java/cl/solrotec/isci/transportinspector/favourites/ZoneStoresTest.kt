/*
 * Checks that a zone load through Harness.loadZone replaces the stops and metro data of the
 * previous zone. It also checks that favourites and recent searches are kept separately for each
 * zone and come back on return. Finally, FavouriteActivity must list a favourite and open
 * MainActivity on it. setUp starts the server and initializes AppSqliteHelper before the tests
 * fetch its instances; tearDown stops the server.
 */
package cl.solrotec.isci.transportinspector.favourites

import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import android.widget.ListView
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = TranSappApplication::class)
class ZoneStoresTest {
    private lateinit var server: StubServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = Harness.startServer()
        // Must run before the tests call getDatabaseInstance or getFavoritesInstance.
        AppSqliteHelper.initialize(context)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun changeZone(id: String) = Harness.loadZone(id)

    /**
     * A set, so order and duplicates do not affect the membership checks.
     */
    private fun stopCodes() = StopRepository(context).findAll().blockingGet().map { it.code }.toSet()

    @Test
    fun secondZoneLoadReplacesTheFirst() {
        changeZone("santiago")
        assertTrue("PA101" in stopCodes())

        changeZone("valparaiso")
        assertTrue(stopCodes().all { it.startsWith("PV") })
        // Loading a zone without metro data leaves the metro schedule table empty and ZoneManager
        // reports no metro.
        assertTrue(AppDatabase.getInstance(context).metroScheduleDao().getAll().blockingGet().isEmpty())
        assertFalse(ZoneManager.getInstance().isMetroAvailable())
    }

    @Test
    fun favouritesAndRecentSearchesAreKeptPerZone() {
        // Both helpers are fetched once and reused across zone changes, so the split between zones
        // must come from the stores themselves.
        val favourites = AppSqliteHelper.getDatabaseInstance()
        val recents = AppSqliteHelper.getFavoritesInstance()
        changeZone("santiago")
        favourites.addFavorite("PA101")
        recents.addBusStop(StopRepository(context).findByPid("PA102").blockingGet())

        changeZone("valparaiso")
        assertTrue(FavouritesLoader.loadFavourites(context).isEmpty())
        assertTrue(recents.suggestions.isEmpty())
        // Added while in valparaiso; the santiago check after the switch back shows it stays out
        // of santiago's list.
        favourites.addFavorite("PV601")

        changeZone("santiago")
        assertEquals(listOf("PA101"), FavouritesLoader.loadFavourites(context).map { it.code })
        // Each recent stop's suggestion title is its stop code.
        assertEquals(listOf("PA102"), recents.suggestions.map { it.title })
    }

    @Test
    fun aFavouriteStopIsListedAndPickingItOpensTheMapOnIt() {
        changeZone("santiago")
        AppSqliteHelper.getDatabaseInstance().addFavorite("PA101")
        val stop = StopRepository(context).findByPid("PA101").blockingGet()

        val activity = Robolectric.buildActivity(FavouriteActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        assertEquals(1, list.adapter.count)
        // A null convertView makes the adapter build a fresh row.
        val row = list.adapter.getView(0, null, list)
        assertEquals(stop.displayName, row.findViewById<TextView>(R.id.suggestion_title).text.toString())

        row.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("cl.solrotec.isci.transportinspector.MainActivity", started.component!!.className)
        // A delta of 0.0 requires exact equality; the defaults 0.0 and -1 apply only when an extra
        // is missing.
        assertEquals(stop.latitude, started.getDoubleExtra("busStopParamLat", 0.0), 0.0)
        assertEquals(stop.longitude, started.getDoubleExtra("busStopParamLon", 0.0), 0.0)
        assertEquals(stop.displayName, started.getStringExtra("busStopParamId"))
        assertEquals(stop.mode, started.getIntExtra("busStopParamMode", -1))
        // Picking a stop also finishes the favourites screen.
        assertTrue(activity.isFinishing)
    }
}
