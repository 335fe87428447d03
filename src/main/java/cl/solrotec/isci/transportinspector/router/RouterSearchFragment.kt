/*
 * Fragment where the user picks an origin and a destination, swaps them and searches routes, with
 * recent searches shown until results arrive. Place pickers open PlacesSearchActivity under
 * separate request codes, and onActivityResult stores the returned Place2 and updates the matching
 * label. A search starts from the button or from a recent-route tap. It records the pair in
 * RecentSearchStore and delegates to RoutePlanner, whose callbacks forward routes to the host
 * activity and switch the list from recent searches to route options. The host must implement
 * OnSuggestionClickedListener, which onAttach checks.
 */
package cl.solrotec.isci.transportinspector.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter
import cl.solrotec.isci.transportinspector.adapter.RecentRouteAdapter
import cl.solrotec.isci.transportinspector.adapter.RouteOptionAdapter
import cl.solrotec.isci.transportinspector.database.RecentSearchStore
import cl.solrotec.isci.transportinspector.model.Itinerary
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider

class RouterSearchFragment : Fragment(), NonNullArrayAdapter.ItemSelectListener<Place2>,
    RoutePlanner.RouteResultListener, RecentRouteAdapter.OnRecentRouteClickListener, RouteOptionAdapter.OnRouteClickListener {

    companion object {
        /**
         * These codes tell onActivityResult whether the picker was opened to set the origin or the
         * destination.
         */
        private const val PLACE_FROM_REQUEST_CODE = 1324
        private const val PLACE_TO_REQUEST_CODE = 1325
    }

    // Interface communication
    interface OnSuggestionClickedListener {
        /**
         * Receives the position of a tapped route option within the routes adapter's current list.
         */
        fun onSuggestionClicked(index: Int)
        /**
         * Gets the same list the fragment then displays.
         */
        fun onRoutesReceived(routes: List<Itinerary>)
    }

    private var fromImage: ImageView? = null
    private var toImage: ImageView? = null
    private var searchEditText: EditText? = null
    private var searchButton: LinearLayout? = null
    private var routesAdapter: RouteOptionAdapter? = null
    private var recentSearchesAdapter: RecentRouteAdapter? = null
    private var routePlanner: RoutePlanner? = null
    private var listener: OnSuggestionClickedListener? = null
    private var recyclerView: RecyclerView? = null
    private var noRoutesMessage: TextView? = null
    private var fromText: TextView? = null
    private var toText: TextView? = null
    /**
     * Current endpoints; the origin defaults to the last known location once the view is created,
     * and the destination stays null until picked.
     */
    private var fromPlace: Place2? = null
    private var toPlace: Place2? = null

    override fun onRouteClick(position: Int) {
        listener?.onSuggestionClicked(position)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootLayout = inflater.inflate(R.layout.activity_router_search_fragment, container, false) as LinearLayout

        val switchImage = rootLayout.findViewById<ImageView>(R.id.switch_image)
        fromImage = rootLayout.findViewById<ImageView>(R.id.from_image)
        toImage = rootLayout.findViewById<ImageView>(R.id.to_image)
        recyclerView = rootLayout.findViewById<RecyclerView>(R.id.recycler_view)
        noRoutesMessage = rootLayout.findViewById<TextView>(R.id.no_available_routes_message)

        switchImage.setOnClickListener(object: View.OnClickListener { override fun onClick(view: View) {
            swapLocations()
        }})

        fromText = rootLayout.findViewById<TextView>(R.id.from_text)
        toText = rootLayout.findViewById<TextView>(R.id.to_text)
        searchButton = rootLayout.findViewById<LinearLayout>(R.id.search_button)

        searchButton?.setOnClickListener(object: View.OnClickListener { override fun onClick(view: View) {
            searchRoutes()
        }})

        // Get places
        context?.let {
            val context = it
            // Everything that needs a Context is set up only when one is available; without it
            // routePlanner stays null and searches silently do nothing.
            routePlanner = RoutePlanner(this, it)

            fromText?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    startActivityForResult(Intent(context, PlacesSearchActivity::class.java), PLACE_FROM_REQUEST_CODE)
                }
            })

            toText?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    startActivityForResult(Intent(context, PlacesSearchActivity::class.java), PLACE_TO_REQUEST_CODE)
                }
            })

            // The heading above the list reflects whether any recent routes exist.
            val recentRoutes = RecentSearchStore(it).getRecentRoutes()
            if (recentRoutes.isEmpty()) {
                noRoutesMessage?.text = "Sin búsquedas recientes para mostrar"
            } else {
                noRoutesMessage?.text = "Búsquedas Recientes"
            }

            recentSearchesAdapter = RecentRouteAdapter(recentRoutes, this)
            recyclerView?.layoutManager = LinearLayoutManager(it)
            recyclerView?.adapter = recentSearchesAdapter
            recyclerView?.visibility = View.VISIBLE
            val myLocation = LocationProvider.getInstance().getLastLocation()
            // The origin is built without an address, so its label and the planner's stop codes
            // show the "my location" string.
            fromPlace = Place2(getString(R.string.my_location), null, R.drawable.ic_location_on_28dp, myLocation.latitude, myLocation.longitude)
        }

        fromText?.setText(R.string.my_location)
        createRoutesAdapter()
        initViews()

        return rootLayout
    }

    /**
     * Creates the adapter for the routes received from [RoutePlanner]
     */
    private fun createRoutesAdapter() {
        // Starts empty and is attached to the recycler only by showRoutes, replacing the
        // recent-search adapter.
        routesAdapter = RouteOptionAdapter(listOf(), this)
    }

    private fun showRoutes(routes: List<Itinerary>) {
        routesAdapter?.setRoutes(routes)
        recyclerView?.adapter = routesAdapter
    }

    fun initViews() {
    }

    private fun searchRoutes() {
        // Copied into locals so the null checks smart-cast despite the properties being mutable.
        val fromPlace = this.fromPlace
        val toPlace = this.toPlace

        if (fromPlace != null && toPlace != null) {
            // Save recent search
            RecentSearchStore(requireContext()).addRecentRoute(fromPlace, toPlace)

            routePlanner?.fetchRoutes(fromPlace, toPlace)
        } else {
            Toast.makeText(context, "Puntos de origen y destino son necesarios", Toast.LENGTH_SHORT).show()
        }
    }

    private fun swapLocations() {
        // Labels and places are swapped together so each label stays paired with its place; a null
        // destination becomes a null origin.
        val temp = fromText?.text.toString()
        fromText?.text = toText?.text.toString()
        toText?.text = temp

        val tempPlace = fromPlace
        fromPlace = toPlace
        toPlace = tempPlace
    }

    override fun onItemSelected(item: Place2) {
        searchEditText?.setText(item.title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails at once with a message naming it.
            listener = context as OnSuggestionClickedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnSuggestionClickedListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onError() {
        Toast.makeText(context, "Ocurrió un error al realizar la búsqueda, intente más tarde", Toast.LENGTH_SHORT).show()
    }

    override fun onRoutesReceived(routes: List<Itinerary>) {
        listener?.onRoutesReceived(routes)
        // After the first result the recycler shows route options; recent searches come back only
        // when the view is recreated.
        showRoutes(routes)

        if (routes.isEmpty()) {
            noRoutesMessage?.text = "No hay resultados para la búsqueda realizada"
        } else {
            noRoutesMessage?.text = "Rutas encontradas"
        }
    }

    /**
     * Tapping a recent route restores both endpoints and labels, saves the pair again and searches
     * at once; RoutePlanner may answer from its cache.
     */
    override fun onPredictionClick(query: Pair<Place2, Place2>) {
        // Set labels to place name
        fromPlace = query.first
        toPlace = query.second
        setLocationText(fromText, fromPlace, "Desde")
        setLocationText(toText, toPlace, "Hasta")

        // Save recent search and search route
        RecentSearchStore(requireContext()).addRecentRoute(query.first, query.second)
        routePlanner?.fetchRoutes(query.first, query.second)
    }

    /**
     * Label priority: the placeholder when the place is null, else the address, else the name; a
     * place named "Plaza" with no address shows "Plaza".
     */
    private fun setLocationText(textView: TextView?, place: Place2?, nullDefault: String) {
        if (place == null) {
            textView?.text = nullDefault
        } else {
            if (place.address == null) {
                textView?.text = place.name
            } else {
                textView?.text = place.address
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than the two picker codes are ignored.
        when (requestCode) {
            PLACE_FROM_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra leaves the place null and the label falls back to its
                    // placeholder; a cancelled pick keeps the previous place.
                    fromPlace = data?.extras?.getParcelable<Place2>("result")
                    setLocationText(fromText, fromPlace, "Desde")
                }
            }
            PLACE_TO_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    toPlace = data?.extras?.getParcelable<Place2>("result")
                    setLocationText(toText, toPlace, "Hasta")
                }
            }
        }
    }

}
