/*
 * Runs ZoneManager.changeZone for the zone given to newInstance while the update layout is shown,
 * then reports back to the host through CityUpdateListener. An error first shows a toast; both an
 * error and completion call onCityUpdateFailed, which the host uses to close the screen. The
 * subscription lives until onDestroy.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import cl.solrotec.isci.transportinspector.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class CityUpdateFragment : Fragment() {
  private var listener: CityUpdateListener? = null
  private var disposable: Disposable? = null
  /**
   * Set only by newInstance. When it is null, onCreateView inflates the layout and starts no
   * change.
   */
  private var zone: ZoneSelection? = null

  interface CityUpdateListener {
    fun onCityUpdateFailed()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    listener = context as? CityUpdateListener ?: throw ClassCastException("$context must implement OnCityUpdateListener")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view: View = inflater.inflate(R.layout.activity_city_update_fragment, container, false)
    // The change starts from onCreateView, so it runs again each time the view is recreated while
    // a zone is set.
    zone?.let { zone ->
      disposable = ZoneManager.getInstance().changeZone(
        zone.zone,
        requireContext()
      ).subscribeBy(
        onError = {
          context?.let {
            Toast.makeText(
              it,
              "No se pudo cambiar de ciudad, comprueba tu conexión a Internet e inténtalo mas tarde.",
              Toast.LENGTH_SHORT
            ).show()
            listener?.onCityUpdateFailed()
          }
        },
        onComplete = {
          context?.let {
            // Completion uses the same callback as failure because the listener offers only this
            // one method.
            listener?.onCityUpdateFailed()
          }
        }
      )
    }

    return view
  }

  override fun onDestroy() {
    // Disposing in onDestroy, not when the view goes away, lets the change keep running while only
    // the view is torn down.
    disposable?.dispose()
    super.onDestroy()
  }

  companion object {
    fun newInstance(zoneData: ZoneSelection): CityUpdateFragment {
      val fragment = CityUpdateFragment()

      // The zone is assigned straight onto the new instance before it is handed to a transaction.
      fragment.zone = zoneData

      return fragment
    }
  }
}
