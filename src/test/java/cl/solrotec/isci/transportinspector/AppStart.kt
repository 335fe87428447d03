package cl.solrotec.isci.transportinspector

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.location.LastLocationStore
import cl.solrotec.isci.transportinspector.location.LocationTracker
import cl.solrotec.isci.transportinspector.map.MapFragment
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.trip.metro.service.MetroService
import cl.solrotec.isci.transportinspector.model.Region
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (not a test): starts the stand-in server, feeds a location in Santiago,
 * launches the manifest's launcher activity, follows the activities it starts, then prints the
 * texts of the screen it reaches and writes target/start-screen.png.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The HTTP log of every request would bury the screen's texts.
        java.util.logging.Logger.getLogger("okhttp3").level = java.util.logging.Level.WARNING
        // The server is stopped in the finally block even when the start fails.
        val server = Harness.startServer()
        try {
            Harness.grantLocation()
            Harness.bindTripServices()
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val launcher = intent!!.component!!.className
            var screen: Activity? = null
            // Follows the chain of started screens until none starts within the wait.
            while (intent != null) {
                val name = intent.component!!.className
                val cls = try {
                    Class.forName(name)
                } catch (e: ClassNotFoundException) {
                    // A screen whose class is not in the build ends the chain. The last built
                    // screen is the one shown.
                    println("Started $name (not in the build), extras ${intent.extras?.keySet()?.sorted()}")
                    break
                }
                println("Screen: $name")
                @Suppress("UNCHECKED_CAST")
                screen = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
                // The fix is fed after each screen is set up, so a screen that begins listening on
                // resume still gets one.
                Harness.feedLocation(-33.4489, -70.6693)
                // The launcher hands over once its work is done; a later screen gets a short look.
                intent = Harness.awaitStartedActivity(screen, if (name == launcher) 60_000 else 3_000)
            }
            // The predicate is always false, so this runs the full second to let pending posts
            // settle.
            Harness.pump(1_000) { false }
            // A showing dialog is captured instead of the activity beneath it.
            val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                ?: screen!!.window.decorView
            println("Zone: ${ZoneManager.getInstance().zoneName}")
            printTexts(view)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            // PNG is lossless, so the quality argument is ignored.
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${png.path}")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/** What the start command and the start-up tests share. */
object Harness {

    /** Starts the stand-in server and points the app at it, as a fresh process would see it. */
    fun startServer(): StubServer {
        val server = StubServer(File("stubs/data"))
        // Port 0 lets the server pick any free port. baseUrl() then carries the chosen one.
        server.start(0)
        System.setProperty("api.base.url", server.baseUrl())
        RetrofitClient.init()
        // Process-wide singletons outlive a Robolectric test; a new start begins without them.
        for ((holder, field) in listOf(LastLocationStore::class.java to "instance", LocationTracker::class.java to "instance")) {
            // Clears the static instance by reflection, so the next access builds a fresh one.
            holder.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        ZoneManager::class.java.getDeclaredField("locationFound").apply { isAccessible = true }
            .set(ZoneManager.getInstance(), true)
        return server
    }

    /** Robolectric answers bindService with no component or binder unless told which service does. */
    fun bindTripServices() {
        val app = RuntimeEnvironment.getApplication()
        // A device without a SIM reports an empty operator name, where Robolectric reports null.
        val telephony = app.getSystemService(TelephonyManager::class.java)
        // This is applied only when Robolectric left the name null, so a name set earlier is kept.
        if (telephony.simOperatorName == null) shadowOf(telephony).setSimOperatorName("")
        for (cls in listOf(BusService::class.java, MetroService::class.java)) {
            val intent = Intent(app, cls)
            // The binder comes from a real service instance that Robolectric creates. bindService
            // then hands it to the caller.
            val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
        }
    }

    /** Chooses the zone as the city screen does: its data loads from the stand-in server. */
    fun loadZone(id: String, name: String = id) {
        val load = ZoneManager.getInstance().changeZone(Region.create(id, name), RuntimeEnvironment.getApplication()).test()
        // isTerminated also holds after an error. assertComplete then fails and reports that
        // error.
        assertTrue("timed out loading $id", pump(60_000) { load.isTerminated })
        load.assertComplete()
    }

    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Feeds a fix taken [secondsLater] after the first ones, past the location throttles. */
    fun feedLocation(latitude: Double, longitude: Double, secondsLater: Long = 0) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        // Both clocks advance by secondsLater. Example: 30 gives time +30 000 ms and
        // elapsedRealtimeNanos 30 000 000 000. The first fixes sit at elapsed time 0.
        location.time = System.currentTimeMillis() + secondsLater * 1000
        location.elapsedRealtimeNanos = secondsLater * 1_000_000_000
        shadowOf(manager).simulateLocation(location)
    }

    /** Runs the main looper until [done] holds, letting background threads post to it. */
    fun pump(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each step advances the looper's clock by 16 ms, so delayed posts run. The sleep
            // gives background threads real time. The timeout counts wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(10)
        }
        // One last check after the time is up, so a condition met during the final sleep still
        // counts.
        return done()
    }

    /** Pumps until [done] holds; fails, naming [what], once [timeoutMs] has passed. */
    fun until(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what", pump(timeoutMs, done))

    /** Pumps until [value] gives something, and returns it. */
    fun <T : Any> waitFor(what: String, timeoutMs: Long = 20_000, value: () -> T?): T {
        var result: T? = null
        until(what, timeoutMs) { result = value(); result != null }
        // result is non-null here, because until() has already passed.
        return result!!
    }

    /** The main screen's map, once its style has loaded. */
    fun mainMap(main: MainActivity): MapboxMap {
        var map: MapboxMap? = null
        (main.supportFragmentManager.findFragmentByTag("com.mapbox.map") as MapFragment).getMapAsync { map = it }
        // The map is returned only once its style has loaded.
        return waitFor("the map's style") { map?.takeIf { it.style != null } }
    }

    /**
     * Where the map draws the centre of [child], a view of the callout that symbol layer [layerId] shows at [at]:
     * the layer's image, scaled by icon-size, centred (anchor centre) on the point moved by icon-offset
     * (dp, times icon-size), and the child's place in its callout view, which must be the image's size.
     * An image named by a feature property is that of [feature].
     */
    fun drawnCentre(map: MapboxMap, layerId: String, at: LatLng, child: View, feature: Feature? = null): PointF {
        val layer = map.style!!.getLayer(layerId)!!
        // The defaults apply when the layer leaves a property unset.
        val size = (layer.getPropertyValue("icon-size", null, 1f) as Number).toFloat()
        val offset = layer.getPropertyValue("icon-offset", null, arrayOf(0f, 0f)) as Array<*>
        val image = map.style!!.getImage(layer.getPropertyValue("icon-image", feature, null) as String)!!
        var view = child
        var x = child.width / 2f
        var y = child.height / 2f
        // Adding each parent's left and top turns the child's centre into coordinates within the
        // callout's root view.
        while (view.parent is View) { x += view.left; y += view.top; view = view.parent as View }
        // The root must be the image's size, or the scale and centring below would be wrong.
        assertEquals(listOf(image.width, image.height), listOf(view.width, view.height))
        // icon-offset is in dp, and pixelRatio converts it to pixels.
        val ratio = map.projection.pixelRatio
        val point = map.projection.toScreenLocation(at)
        // Example: a 100×40 image, child centre (50, 10), no offset and size 1 give (point.x,
        // point.y − 10).
        return PointF(point.x + size * (offset[0] as Float * ratio - image.width / 2f + x),
            point.y + size * (offset[1] as Float * ratio - image.height / 2f + y))
    }

    fun awaitStartedActivity(from: Activity, timeoutMs: Long = 30_000): Intent? {
        var started: Intent? = null
        pump(timeoutMs) {
            // nextStartedActivity removes the intent it returns, so each intent is seen only once.
            started = shadowOf(from).nextStartedActivity
            started != null
        }
        return started
    }
}
