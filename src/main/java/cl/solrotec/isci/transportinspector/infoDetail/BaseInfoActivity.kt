/*
 * Base screen for views of a MainData item. It restores the item from the launching intent or from
 * saved state, and keeps it across recreation. While started, it listens to PeriodicRequester
 * events, showing a toast and passing each non-null payload to the subclass's onStopInfoLoaded.
 * The subscription opens in onStart and is disposed in onStop, so updates arrive only while the
 * screen is visible.
 */
package cl.solrotec.isci.transportinspector.infoDetail

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

abstract class BaseInfoActivity : BaseTitleActivity() {

    private var stopInfo: MainData? = null
    private var stopInfoSubscription: Disposable? = null

    abstract fun onStopInfoLoaded(info: MainData)

    protected fun setStopInfo(info: MainData?) {
        stopInfo = info
    }

    protected fun getStopInfo(): MainData? {
        return stopInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        val busStopInfo = extras?.getParcelable<MainData>("INFO")
        // The intent extra takes precedence; the saved-state copy is used only when the intent
        // carries no INFO.
        stopInfo = busStopInfo ?: savedInstanceState?.getParcelable("INFO")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        val actionBar = supportActionBar
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        menuInflater.inflate(R.menu.menu_stop, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The R.id.stop item from menu_stop finishes the activity; other items go to the
            // superclass.
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same INFO key that onCreate reads back.
        outState.putParcelable("INFO", stopInfo)
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()

        // Disposing any leftover subscription first keeps only one listener active if onStart runs
        // twice without onStop.
        stopInfoSubscription?.dispose()
        stopInfoSubscription = PeriodicRequester.instance.events
                .subscribeBy(onNext = { response ->
                    val newData = response.payload
                    if (newData != null) {
                        Toast.makeText(this@BaseInfoActivity,
                                TranSappApplication.getAppContext().getString(R.string.bus_stop_info_updated),
                                Toast.LENGTH_SHORT).show()

                        onStopInfoLoaded(newData)
                    }
                })
    }

    public override fun onStop() {
        super.onStop()

        stopInfoSubscription?.dispose()
        stopInfoSubscription = null
    }
}
