package cl.solrotec.isci.transportinspector.utils

import android.content.Context
import android.util.DisplayMetrics
import cl.solrotec.isci.transportinspector.avatar.Named
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import cl.solrotec.isci.transportinspector.model.Bus
import com.google.android.gms.ads.AdRequest
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.util.Random

/**
 * A collection of utility functions for screen pixel density, bus lists and ads.
 */
object AdUtils {
    val instance get() = this

    /** Convert from density-independent pixels to pixels. */
    @JvmStatic
    fun dpToPixels(dp: Float, context: Context): Float {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // densityDpi over DENSITY_DEFAULT (160) gives the scale; at 480 dpi, 10 dp becomes 30 px.
        val density = metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return dp * density
    }

    /** Creates a copy the passed list. */
    @JvmStatic
    fun <T> copyList(list: List<T>): List<T> {
        val newList: MutableList<T> = ArrayList(list.size)
        newList.addAll(list)
        return newList
    }

    /** Filters the list of buses to remove dummy entities. */
    fun removeDummyBuses(buses: List<Bus>) : List<Bus>{
        val filteredList : MutableList<Bus> = mutableListOf()
        buses.forEach {
            // Filtramos los buses no validos
            if(it.label != "DUMMYLPT"){
                filteredList.add(it)
            }
        }
        return filteredList
    }

    /** Filters the list of buses to remove dummy entities. */
    fun <T : Named> filterValidBuses(buses: List<T?>) : ArrayList<T>{
        val filteredList : ArrayList<T> = arrayListOf()
        buses.forEach {
            // Filtramos los buses no validos
            if(it!!.label != "DUMMYLPT"){
                filteredList.add(it)
            }
        }
        return filteredList
    }

    /** Determines if the ad is enabled, given the unique ad identifier. */
    fun shouldShowAd(adId: String): Boolean {
        val config = Firebase.remoteConfig

        // Verificamos si se debe mostrar el ad o no.
        return isAdLocationEnabled(adId) && (Random().nextInt(100) < config.getLong(
                "ad_visibility").toInt())
    }

    /** Determines if the ad unique identifier is in  the enables ad location list. */
    fun isAdLocationEnabled(adId: String): Boolean {
        val config = Firebase.remoteConfig
        val enabledLocations: String = config.getString("enabled_ad_locations")

        // Verificamos si esta en la lista.
        val locations = listOf(*enabledLocations.split("|").toTypedArray())

        return locations.contains(adId)
    }

    /** Prepares the AdRequest data for requesting an ad. */
    fun buildAdRequest(): AdRequest {
        val builder: AdRequest.Builder = AdRequest.Builder()
        builder.addKeyword("transport")
        builder.addKeyword("transport system")
        builder.addKeyword("metro")
        builder.addKeyword("uber")
        // Attaches the provider's current location to the request for targeting.
        builder.setLocation(LocationProvider.getInstance().getLocation())
        return builder.build()
    }
}
