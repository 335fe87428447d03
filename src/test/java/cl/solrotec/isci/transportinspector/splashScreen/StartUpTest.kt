/*
 * Robolectric tests of start-up against the stub server: the splash screen is given a location fix
 * and must pick a zone, load that zone's stops into the Room database and open MainActivity. The
 * tests cover a fix inside Santiago, a fix in a zone other than the saved one (which needs a
 * confirming dialog), and a fix outside every zone (which falls back to the bundled data). A
 * fourth test switches city through ChangeCityActivity and checks that the map follows. setUp and
 * tearDown start and stop the server around each test, and state crosses screens through the
 * ZoneManager singleton, the default preferences and the database.
 */
package cl.solrotec.isci.transportinspector.splashScreen

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.ChangeCityActivity
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * Created fresh in setUp for each test and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        Harness.grantLocation()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Blocks on the DAO query for stops whose pid starts with code and reports whether any came
     * back. The tests use it as proof that a zone's stop data was imported, for example PA101 for
     * Santiago and PV601 for Valparaíso.
     */
    private fun stopLoaded(code: String) = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
        .busStopDao().findByPidPrefix(code).blockingGet().isNotEmpty()

    private fun startInSantiago(): SplashScreenActivity {
        // The activity is taken through its whole start-up lifecycle before the fix is fed, so the
        // fix reaches an activity that is already running.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        Harness.feedLocation(-33.4489, -70.6693)
        return splash
    }

    @Test
    fun startInsideAZoneLoadsItsDataAndOpensTheMainScreen() {
        val splash = startInSantiago()

        // Gives the intent of the next activity the splash started; the !! fails the test if none
        // was started.
        val main = Harness.awaitStartedActivity(splash)!!
        assertEquals("cl.solrotec.isci.transportinspector.MainActivity", main.component!!.className)
        // The fed latitude has to reach MainActivity as the first_lat extra, within 1e-6 degrees.
        assertEquals(-33.4489, main.getDoubleExtra("first_lat", 0.0), 1e-6)
        assertEquals("santiago", ZoneManager.getInstance().currentZoneId)
        assertTrue(stopLoaded("PA101"))
    }

    @Test
    fun aZoneOtherThanTheSavedOneIsOfferedAndLoadedOnConfirm() {
        // Saving Valparaíso first means the Santiago fix differs from the saved zone, and that is
        // what brings up the confirmation dialog.
        TranSappApplication.loadDefaultPreferences().edit()
            .putString("gtfs_zone_id", "valparaiso").putString("gtfs_zone_name", "Valparaíso").apply()
        val splash = startInSantiago()

        // pump returns false if no dialog is showing within 30 s, and assertTrue then fails.
        assertTrue(Harness.pump(30_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Santiago"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val main = Harness.awaitStartedActivity(splash)!!
        assertEquals("cl.solrotec.isci.transportinspector.MainActivity", main.component!!.className)
        assertEquals("santiago", ZoneManager.getInstance().currentZoneId)
        // Confirming has to change both the in-memory zone and the saved preference.
        assertEquals("santiago", TranSappApplication.loadDefaultPreferences().getString("gtfs_zone_id", ""))
        assertTrue(stopLoaded("PA101"))
    }

    @Test
    fun aStartOutsideEveryZoneWithNothingSavedLoadsTheBundledData() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // No zone is saved in this test, and this fix lies outside every zone.
        Harness.feedLocation(-38.0, -60.0)

        val main = Harness.awaitStartedActivity(splash)!!
        assertEquals("cl.solrotec.isci.transportinspector.MainActivity", main.component!!.className)
        assertFalse(ZoneManager.getInstance().isZoneValid())
        // A database version of "0000" together with the Santiago stop PA101 shows that the
        // bundled data was used.
        assertEquals("0000", SplashRepository.SplashRepositoryImpl().databaseVersion)
        assertTrue(stopLoaded("PA101"))
    }

    @Test
    fun choosingACityInTheListChangesTheZoneAndTheMapGoesThere() {
        Harness.loadZone("santiago", "Santiago")
        Harness.bindTripServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val map = Harness.mainMap(main.get())
        // The map follows the user, who is in Santiago.
        Harness.feedLocation(-33.4489, -70.6693)
        // Waits until the camera is within 50 m of the fed position.
        Harness.until("the map on the user") { map.cameraPosition.target.distanceTo(LatLng(-33.4489, -70.6693)) < 50 }
        // MainActivity is paused and stopped while ChangeCityActivity is in front; it is brought
        // back with restart, start and resume.
        main.pause().stop()

        val activity = Robolectric.buildActivity(ChangeCityActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        // The list must show its two cities before a row is picked.
        assertTrue(Harness.pump(10_000) { list.isShown && list.childCount == 2 })

        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text == "VALPARAÍSO" }
            .performClick()

        // The activity finishes only after the new zone has loaded, so this wait allows up to 30
        // s.
        assertTrue(Harness.pump(30_000) { activity.isFinishing })
        assertEquals("valparaiso", ZoneManager.getInstance().currentZoneId)
        assertTrue(stopLoaded("PV601"))

        // Back on the map, it shows the new city's stops.
        main.restart().start().resume()
        val stop = LatLng(-33.045, -71.6205)
        Harness.until("Valparaíso's stops") {
            // The query point is moved up from the stop's screen position by 20 times pixelRatio;
            // at a pixelRatio of 2 that is 40 px.
            val point = map.projection.toScreenLocation(stop).apply { offset(0f, -20f * map.projection.pixelRatio) }
            map.queryRenderedFeatures(point, "busstop-marker").any { it.getStringProperty("name") == "PV602" }
        }
        // A fix in Santiago 21 s later, past the user marker's 20 s throttle, leaves the map in Valparaíso.
        Harness.feedLocation(-33.4500, -70.6700, 21)
        // The condition never holds, so the looper runs for the whole second.
        Harness.pump(1_000) { false }
        // Santiago lies about 100 km from Valparaíso, so a camera within 5 km of the stop has not
        // moved back.
        assertTrue(map.cameraPosition.target.distanceTo(stop) < 5_000)
    }
}
