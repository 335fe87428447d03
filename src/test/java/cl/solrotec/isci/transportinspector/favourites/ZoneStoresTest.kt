package cl.solrotec.isci.transportinspector.favourites

import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.model.Region
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        AppSqliteHelper.initialize(context)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun changeZone(id: String) {
        val change = ZoneManager.getInstance().changeZone(Region.create(id, id), context).test()
        assertTrue(Harness.pump(30_000) { change.isTerminated })
        change.assertComplete()
    }

    private fun stopCodes() = StopRepository(context).findAll().blockingGet().map { it.code }.toSet()

    @Test
    fun secondZoneLoadReplacesTheFirst() {
        changeZone("santiago")
        assertTrue("PA101" in stopCodes())

        changeZone("valparaiso")
        assertTrue(stopCodes().all { it.startsWith("PV") })
        assertTrue(AppDatabase.getInstance(context).metroScheduleDao().getAll().blockingGet().isEmpty())
        assertFalse(ZoneManager.getInstance().isMetroAvailable())
    }

    @Test
    fun favouritesAndRecentSearchesAreKeptPerZone() {
        val favourites = AppSqliteHelper.getDatabaseInstance()
        val recents = AppSqliteHelper.getFavoritesInstance()
        changeZone("santiago")
        favourites.addFavorite("PA101")
        recents.addBusStop(StopRepository(context).findByPid("PA102").blockingGet())

        changeZone("valparaiso")
        assertTrue(FavouritesLoader.loadFavourites(context).isEmpty())
        assertTrue(recents.suggestions.isEmpty())
        favourites.addFavorite("PV601")

        changeZone("santiago")
        assertEquals(listOf("PA101"), FavouritesLoader.loadFavourites(context).map { it.code })
        assertEquals(listOf("PA102"), recents.suggestions.map { it.title })
    }
}
