/*
 * Robolectric tests of stop PA103's details screen and the bus report screen, with a server
 * started for each test. stopInfo() subscribes to the PeriodicRequester's events, starts the
 * requester for the stop and returns its payload. openStop() puts that payload, the stop and a
 * page name into the intent and builds BusStopDetailsActivity. seed() first posts another phone's
 * report through the app's ReportApi so the lists have an entry. Votes are checked through the
 * server's received requests, the counts shown on screen and the CooldownController key; tearDown
 * stops the requester before the server.
 */
package cl.solrotec.isci.transportinspector.infoDetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.ReportApi
import cl.solrotec.isci.transportinspector.avatar.BusService2
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.cooldown.CooldownController
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.infoDetail.reports.ReportsFragment
import cl.solrotec.isci.transportinspector.infoDetail.reports.StopAlertsFragment
import cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopDetailsActivity
import cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopFragment
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Stop PA103 (services 101 and 205, one alert) and its buses, against the stand-in server. With no
 * fix yet the location store holds its default point, 75 m from the stop: votes are not locked.
 */
@RunWith(RobolectricTestRunner::class)
class StopDetailsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        Harness.grantLocation()
        AppSqliteHelper.initialize(app)
        // The zone load is skipped when santiago is already the current zone.
        if (ZoneManager.instance.currentZoneId != "santiago") {
            Harness.loadZone("santiago", "Santiago")
        }
    }

    @After
    fun tearDown() {
        // The requester is stopped first so its polling does not run past the end of this test's
        // server.
        PeriodicRequester.instance.stop()
        server.stop()
    }

    @Test
    fun calloutOpensReportsServicesAndAlertsFromTheServer() {
        // Seeds one report on PA103 from another phone, so the reports page has a row.
        seed("reportEventBusStop", "stopCode" to "PA103", "eventId" to "evn00020")
        val activity = openStop("Services")

        assertTrue(texts(page<ReportsFragment>(activity)).contains("Robos o desórdenes"))
        val services = page<BusStopFragment>(activity)
        // Sorted because the order of the service rows is not what is being checked.
        assertEquals(listOf("101", "205"), rows(services, R.id.incoming_bus_recycler_view).map { text(it, R.id.bus_service) }.sorted())
        assertTrue(texts(page<StopAlertsFragment>(activity)).contains("Desvío de recorridos"))

        // A thumbs-up on the alert sends one alert/statistic request of type "useful" that carries
        // the alert's externalId.
        page<StopAlertsFragment>(activity).findViewById<View>(R.id.alert_thumb_up).performClick()
        assertEquals("useful", await { server.received("alert/statistic").firstOrNull() }["type"])
        assertEquals("ext-pa103-1", server.received("alert/statistic")[0]["externalId"])

        val row = rows(services, R.id.incoming_bus_recycler_view)[0]
        // Tapping a service row starts SinopticoActivity, and tapping a bus image in that row
        // starts BusReportDetailsActivity.
        row.findViewById<View>(R.id.service_layout).performClick()
        assertEquals("cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
        row.findViewById<View>(R.id.bus1).findViewById<View>(R.id.bus_image).performClick()
        assertEquals(BusReportDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun voteReachesTheServerUpdatesTheCountsAndStartsTheCooldown() {
        seed("reportEventBusStop", "stopCode" to "PA103", "eventId" to "evn00020")
        val reports = page<ReportsFragment>(openStop("Reports"))

        // Approving the first report sends a second reportEventBusStop request with vote "confirm"
        // (index 1, after the seed). The count goes from 1 to 2, and the cooldown is saved under
        // eventId|stopCode| with the service part empty.
        rows(reports, R.id.reports_recycler_view)[0].findViewById<View>(R.id.approval_report_button).performClick()

        assertEquals("confirm", await { server.received("reportEventBusStop").getOrNull(1) }["vote"])
        await { rows(reports, R.id.reports_recycler_view)[0].takeIf { text(it, R.id.approval_validation_button) == "2" } }
        assertTrue(CooldownController.loadCooldown("evn00020|PA103|").isActive())
    }

    @Test
    fun secondVoteDuringTheCooldownIsRefused() {
        seed("reportEventBusStop", "stopCode" to "PA103", "eventId" to "evn00020")
        val reports = page<ReportsFragment>(openStop("Reports"))
        rows(reports, R.id.reports_recycler_view)[0].findViewById<View>(R.id.approval_report_button).performClick()
        await { server.received("reportEventBusStop").getOrNull(1) }
        // The condition never holds, so this pumps for the whole span and lets the vote's
        // follow-up work finish.
        Harness.pump(1_500) { false }

        // A second tap while the cooldown runs shows the cooldown toast, and the server still
        // holds only the two requests.
        rows(reports, R.id.reports_recycler_view)[0].findViewById<View>(R.id.approval_report_button).performClick()
        Harness.pump(1_000) { false }

        assertEquals(app.getString(R.string.report_on_cooldown), ShadowToast.getTextOfLatestToast())
        assertEquals(2, server.received("reportEventBusStop").size)
    }

    @Test
    fun hiddenServiceStaysHiddenWhenTheScreenReopens() {
        val first = openStop("Services")
        // The services chip row is searched for the chip reading "205".
        val chip = rows(page<BusStopFragment>(first), R.id.services).first { (it as TextView).text == "205" }
        chip.performClick()
        Harness.pump(500) { false }
        // Finishing the first screen before opening another shows whether the chip choice lasts
        // across a new activity, which then lists only the 205 row.
        first.finish()

        val again = page<BusStopFragment>(openStop("Services"))
        assertEquals(listOf("205"), rows(again, R.id.incoming_bus_recycler_view).map { text(it, R.id.bus_service) })
    }

    @Test(timeout = 60_000)
    fun aBusWithoutARouteIsLeftOutAndTheOthersAreGroupedByService() {
        val buses = stopInfo().predictions
        // One 101 bus loses its route. The grouped service numbers must equal the distinct routes
        // still set, so 101 stays listed when another 101 bus remains.
        buses.first { it.route == "101" }.route = null
        val services = BusService2.groupByService(buses, "PA103").map { it.number }
        assertEquals(buses.mapNotNull { it.route }.distinct().sorted(), services.sorted())
    }

    @Test
    fun busReportScreenShowsTheBusReportsAndVotes() {
        val bus = stopInfo().predictions.first { it.route == "101" }
        seed("reportEventBus", "machineId" to bus.machineId!!, "service" to "101", "eventId" to "evn00210")
        // The stop info is fetched again after seeding so that the prediction for this machine
        // carries the new report.
        val withReport = stopInfo().predictions.first { it.machineId == bus.machineId }
        val activity = Robolectric.buildActivity(BusReportDetailsActivity::class.java,
            BusReportDetailsActivity.createIntent(app, withReport, true)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.reports_recycler_view)
        await { list.getChildAt(0)?.takeIf { text(it, R.id.report_name) == "Están robando" } }

        list.getChildAt(0).findViewById<View>(R.id.approval_report_button).performClick()
        assertEquals(bus.machineId, await { server.received("reportEventBus").getOrNull(1) }["machineId"])
        await { list.getChildAt(0)?.takeIf { text(it, R.id.approval_validation_button) == "2" } }
        // The bus cooldown key is eventId|machineId|service, for example evn00210|<machine>|101.
        assertTrue(CooldownController.loadCooldown("evn00210|${bus.machineId}|101").isActive())
        // The row reads the cooldown under the key the vote was saved with: only the chosen side stays.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.denial_report_button).visibility)

        // Tapping the count opens UserReportsDetailsActivity, which is then set up from the
        // recorded intent.
        list.getChildAt(0).findViewById<View>(R.id.approval_validation_button).performClick()
        val voters = shadowOf(activity).nextStartedActivity
        assertEquals(UserReportsDetailsActivity::class.java.name, voters.component!!.className)
        Robolectric.buildActivity(UserReportsDetailsActivity::class.java, voters).setup()
    }

    /** A report another phone made, through the app's own report endpoint. */
    private fun seed(path: String, vararg params: Pair<String, String>) {
        // The caller's params are merged with a fixed vote and phoneId; on a duplicate key, the
        // value from the right-hand map wins.
        val body = mapOf(*params) + mapOf("vote" to "confirm", "phoneId" to "another-phone")
        val api = RetrofitClient.getInstance().create(ReportApi::class.java)
        // Any path other than "reportEventBus" goes to the stop endpoint, and execute() runs the
        // call synchronously.
        val call = if (path == "reportEventBus") api.reportEventBus("santiago", body) else api.reportEventBusStop("santiago", body)
        assertTrue(call.execute().isSuccessful)
    }

    /** The stop's info as the map's callout gets it, from the periodic requester. */
    private fun stopInfo(): MainData {
        var info: MainData? = null
        // Keeps the last non-null payload, so an event without a payload does not clear it.
        val subscription = PeriodicRequester.instance.events.subscribe { info = it.payload ?: info }
        PeriodicRequester.instance.start(StopRepository(app).findByPid("PA103").blockingGet())
        await { info }
        // Disposed so this subscription stops receiving events once the info has been captured.
        subscription.dispose()
        return info!!
    }

    /** What the callout's launchActivity starts. */
    private fun openStop(page: String): BusStopDetailsActivity {
        val info = stopInfo()
        val intent = Intent(app, BusStopDetailsActivity::class.java).putExtras(Bundle().apply {
            putParcelable("INFO", info)
            putParcelable("BUS_STOP", StopRepository(app).findByPid("PA103").blockingGet())
            putString("SELECTED_PAGE", page)
        })
        val activity = Robolectric.buildActivity(BusStopDetailsActivity::class.java, intent).setup().get()
        // Pumps for half a second so the pages can load what they request.
        Harness.pump(500) { false }
        return activity
    }

    /**
     * Returns the view of the first fragment of type T; requireView throws if that fragment has no
     * view yet.
     */
    private inline fun <reified T : Fragment> page(activity: FragmentActivity): View =
        activity.supportFragmentManager.fragments.first { it is T }.requireView()

    private fun rows(page: View, list: Int): List<View> {
        val recycler = page.findViewById<RecyclerView>(list)
        // Only children that are currently attached are returned, not every position the adapter
        // holds.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun text(row: View, id: Int): String {
        val view = row.findViewById<View>(id)
        // For a view that is not a TextView, the texts of all nested TextViews are joined with ",
        // ".
        return if (view is TextView) view.text.toString() else texts(view).joinToString()
    }

    /**
     * Collects texts depth-first, in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls for up to 15 000 ms until the value is non-null.
     */
    private fun <T : Any> await(value: () -> T?): T = Harness.waitFor("a value", 15_000, value)
}
