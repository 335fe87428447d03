/*
 * Loads the bundled city data through CityDataUpdater.loadSavedDatabase and reads it back through
 * the stop, route, route-shape and grid repositories and ZoneManager. The load is observed with
 * test(), and the loop waits 10 ms at a time, idling the main looper between waits, until the load
 * finishes.
 */
package cl.solrotec.isci.transportinspector.database

import android.os.Looper
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.CityDataUpdater
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.splashScreen.SplashRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = TranSappApplication::class)
class BundledDataLoadTest {

    @Test
    fun bundledZipFillsTheTablesTheRepositoriesRead() {
        val context = RuntimeEnvironment.getApplication()
        val load = CityDataUpdater(SplashRepository.SplashRepositoryImpl(), context).loadSavedDatabase().test()
        // await returns false until a terminal event arrives; idling between waits runs any work
        // the load posts to the main thread.
        while (!load.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        load.assertComplete()

        val stop = StopRepository(context).findByPid("PA103").blockingGet()
        assertEquals(listOf("101", "205"), stop.services)
        assertEquals("#E53935", RouteRepository(context).getColor("101").blockingFirst())

        val shape = RouteRepository2(context).getRouteShape("101", "I").blockingGet()
        // The route shape for "101" with "I" has 41 points, and the first point's longitude is
        // -70.68, within 1e-9.
        assertEquals(41, shape.size)
        assertEquals(-70.68, shape.first().longitude, 1e-9)

        val grid = GridShapeHelper(context)
        assertTrue(grid.getGridSequences(-33.47, -70.6635).blockingGet().any { it.code == "PA201" })
        // single() fails unless the lookup returns exactly one grid.
        val farepoint = grid.getNearbyGrids(-33.458, -70.665).blockingGet().single()
        assertEquals(-33.458, farepoint.latitude, 1e-9)
        assertTrue(ZoneManager.getInstance().isMetroAvailable())
    }
}
