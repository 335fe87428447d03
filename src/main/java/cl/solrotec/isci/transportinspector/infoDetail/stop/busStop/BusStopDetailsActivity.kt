package cl.solrotec.isci.transportinspector.infoDetail.stop.busStop

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.infoDetail.BaseInfoActivity
import cl.solrotec.isci.transportinspector.infoDetail.reports.ReportsFragment
import cl.solrotec.isci.transportinspector.infoDetail.reports.StopAlertsFragment
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.onboarding.SinopticCoachController
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import com.google.android.material.tabs.TabLayout

class BusStopDetailsActivity : BaseInfoActivity(), ReportsFragment.OnReportUpdateListener, SinopticCoachController.CoachListener {

    private var busStop: Stop? = null
    private var presenter: BusStopFragment? = null
    private var reportsFragment: ReportsFragment? = null
    private var alertsFragment: StopAlertsFragment? = null
    private var onboardingHelper: SinopticCoachController? = null

    override fun getTitleText(): String = busStop?.title ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Instanciar el view donde se agregarán todos los elementos de las Vistas definidas en su respectivo xml
        val frameLayout = FrameLayout(this)
        val layoutInflater = layoutInflater
        layoutInflater.inflate(R.layout.activity_stop_details, frameLayout)
        setContentView(frameLayout)

        // Creamos el objeto de <Close Button>
        val button = findViewById<View>(R.id.close_icon)

        // Se define un evento para cerrar la actividad.
        button.setOnClickListener {
            finish()
        }

        val intent = intent

        // Traemos desde el Bundle el extra que viene desde la actividad 'parent'
        val extras = intent.extras

        // Obtenemos los datos desde 'BUS_STOP' (o desde el estado guardado)
        val stop: Stop? = extras?.getParcelable<Stop>("BUS_STOP")
            ?: savedInstanceState?.getParcelable<Stop>("BUS_STOP")
        busStop = stop
        // Without a stop the activity stays open with an empty pager and no fragments. The close
        // button still works because its listener is set above.
        if (stop == null) return

        // Obtenemos la información cargada de la parada
        val stopInfo = getStopInfo() ?: return

        // Obtenemos 'SELECTED_PAGE' para saber la vista que el usuario desea cargar
        // en caso que no venga nada... por default cargaremos 'Services'
        val selectedPage = extras?.getString("SELECTED_PAGE", SERVICES)
        // Any page name other than "Reports" or "Services" opens the alerts page and marks every
        // alert read. If no extras came in, selectedPage is null, so a restored activity also
        // lands on alerts.
        val pager = findViewById<ViewPager>(R.id.view_pager)
        val fragmentManager = supportFragmentManager
        // The adapter is attached before the fragments exist. It dereferences reportsFragment,
        // presenter and alertsFragment with !!, so they must be set before the pager first asks
        // for an item.
        val adapter = StopPagerAdapter(fragmentManager)
        pager.adapter = adapter

        // Generar un array de flags (1/0) de las alertas leidas contenidas por el InfoDetail (por parada)
        val readAlerts = ArrayList<Int>()
        stopInfo.alerts?.forEach { alert ->
            readAlerts.add(
                if (AlertPreferences().isAlertRead(alert, stop)) 1 else 0
            )
        }

        when (selectedPage) {
            REPORTS -> pager.currentItem = 0
            SERVICES -> pager.currentItem = 1
            else -> {
                stopInfo.alerts?.forEach { alert ->
                    AlertPreferences().markAlertRead(alert, stop)
                }
                pager.currentItem = 2
            }
        }

        // Inicializar el onBoarding
        onboardingHelper = SinopticCoachController(this, layoutInflater, frameLayout, this, selectedPage == SERVICES)

        // Agregar el Listener para el swipe
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> TranSappApplication.logDebug(AnalyticsEvents().stopPageEvent())
                    1 -> {
                        // Moving to the services page can start the onboarding coach. When the
                        // coach finishes, onFinished opens the first service in the presenter.
                        onboardingHelper?.startIfNeeded(true)
                        TranSappApplication.logDebug(AnalyticsEvents().servicesPageEvent())
                    }
                    else -> {
                        // Swiping to the alerts page marks every alert read, matching what happens
                        // when the activity opens directly on that page.
                        stopInfo.alerts?.forEach { alert ->
                            AlertPreferences().markAlertRead(alert, stop)
                        }
                        TranSappApplication.logDebug(AnalyticsEvents().alertsPageEvent())
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.sliding_tabs)
        tabLayout.setupWithViewPager(pager)

        // Creamos los fragments con los datos de la parada
        presenter = BusStopFragment.newInstance(stopInfo.predictions, stop, stopInfo.routeInfo)
        reportsFragment = ReportsFragment.newInstance(stopInfo.events, stop)
        alertsFragment = StopAlertsFragment.newInstance(stopInfo.alerts, readAlerts, stop)

        val actionBar = supportActionBar
        // The action bar shadow is removed so the tab strip sits flush beneath it.
        if (actionBar != null) actionBar.elevation = 0f

        // Obtenemos la informacion de la parada
        val txtView = findViewById<TextView>(R.id.title)
        txtView.text = stop.code

        val stopText = findViewById<TextView>(R.id.stop_name)
        stopText.text = stop.name

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The stop is saved so it can be restored when the activity is recreated without extras,
        // since onCreate falls back to this saved state.
        outState.putParcelable("BUS_STOP", busStop)
        super.onSaveInstanceState(outState)
    }

    override fun onFinished() {
        presenter?.openFirstService()
    }

    override fun onStopInfoLoaded(stopInfo: MainData) {
        setStopInfo(stopInfo)

        // Contenedor de las alertas y su tipo (haya sido leida o no -> 1/0)
        val readAlerts = ArrayList<Int>()

        // Recorrer el array de alertas y pasarlo al contenedor
        stopInfo.alerts?.forEach { alert ->
            readAlerts.add(
                if (AlertPreferences().isAlertRead(alert, busStop!!)) 1 else 0
            )
        }

        // Envio de datos para actualizar las vistas de los servicios, reportes y alertas
        presenter?.updateBuses(stopInfo.predictions, stopInfo.routeInfo)
        reportsFragment?.updateReports(stopInfo.events)
        alertsFragment?.updateAlerts(stopInfo.alerts, readAlerts)
    }

    override fun onStart() {
        super.onStart()
        onboardingHelper?.removeIfFinished()
    }

    // Implement the listener
    override fun onReportsUpdated(newEvents: ArrayList<Event>) {

        val temp = getStopInfo()
        // The new events are written into the shared stop info, so later reads from stopInfo see
        // them, and then handed to the periodic requester.
        temp?.events = newEvents

        PeriodicRequester.instance.pushEvents(newEvents)
    }

    // Adapter para el View Pager
    private inner class StopPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * There must be one title per page. Position 0 is reports, 1 is services and 2 is alerts,
         * matching the currentItem values used in onCreate.
         */
        private val pageCount = 3
        private val pageTitles = arrayOf("Reportes", "Recorridos", "Alertas")

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            return when(position) {
                0 -> reportsFragment!!
                1 -> presenter!!
                else -> alertsFragment!!
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            when (position) {
                0 -> reportsFragment = fragment as ReportsFragment
                1 -> presenter = fragment as BusStopFragment
                else -> alertsFragment = fragment as StopAlertsFragment
            }
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }
    }

    companion object {
        private const val REPORTS = "Reports"
        private const val SERVICES = "Services"
    }
}
