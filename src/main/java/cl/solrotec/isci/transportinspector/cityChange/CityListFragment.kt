/*
 * Loads the zone list from ZoneManager on an IO thread and shows it on the main thread through
 * CityListAdapter, switching between loading, list and error views. Tapping a city that is not
 * current hands it to the host through CitySelectedListener; tapping the current one closes the
 * activity. The host must implement the interface, which onAttach checks.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CityListFragment : Fragment() {
  private var listener: CitySelectedListener? = null
  private var loadingView: View? = null
  private var errorView: View? = null
  private var recyclerView: RecyclerView? = null
  private var disposable: Disposable? = null

  interface CitySelectedListener {
    fun onCitySelected(zone: ZoneSelection)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The safe cast plus throw makes a host without the interface fail as soon as the fragment
    // attaches, rather than at the first tap.
    listener = context as? CitySelectedListener ?: throw ClassCastException("$context must implement OnCitySelectedListener")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view: View = inflater.inflate(R.layout.activity_city_change_fragment, container, false)

    loadingView = view.findViewById(R.id.loading_view)
    errorView = view.findViewById(R.id.error_view)
    recyclerView = view.findViewById(R.id.list_view)

    val layoutManager = LinearLayoutManager(context)
    recyclerView?.layoutManager = layoutManager

    // A new subscription starts every time the view is created. It is held so that onStop can
    // cancel delivery.
    disposable = ZoneManager.getInstance()
      .getZones()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { zones: List<ZoneSelection> ->
          recyclerView?.adapter = CityListAdapter(
            zones,
            object : CityListAdapter.CityClickListener {
              override fun onCityClicked(data: ZoneSelection) {
                // Choosing the zone already in use needs no update, so the screen simply closes.
                if (!data.isCurrent) {
                  listener?.onCitySelected(data)
                } else {
                  activity?.finish()
                }
              }
            })

          // Both paths hide the spinner; the list becomes visible only on success.
          loadingView?.visibility = View.GONE
          recyclerView?.visibility = View.VISIBLE
        },
        {
          loadingView?.visibility = View.GONE
          // On failure only the error view is shown, and the list stays hidden.
          errorView?.visibility = View.VISIBLE
        }
      )
    return view
  }

  override fun onStop() {
    super.onStop()
    // Disposing stops the subscriber from being called after the fragment stops, including
    // touching its views.
    disposable?.dispose()
  }
}
