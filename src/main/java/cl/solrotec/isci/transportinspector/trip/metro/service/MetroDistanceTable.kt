/*
 * Loads the metroDistances.json asset as a JSON array of rows and answers distance lookups toward
 * one fixed target station. The table is parsed once in the constructor, and a JSONException there
 * leaves distances null, so every lookup returns -1.
 */
package cl.solrotec.isci.transportinspector.trip.metro.service

import android.content.Context
import cl.solrotec.isci.transportinspector.TranSappApplication
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.nio.charset.Charset

class MetroDistanceTable(
    private val targetStation: Int
) {

    private var distances: JSONArray? = null

    init {
        try {
            val obj = JSONArray(loadJson(TranSappApplication.getAppContext()))
            distances = obj
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun loadJson(context: Context): String? {
        val json: String?
        try {
            val inputStream = context.assets.open("metroDistances.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = buffer.toString(Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    /**
     * Both indices are 1-based: index 5 with targetStation 12 reads row 4, element 11. Only a
     * missing table yields -1; an index outside the table throws JSONException from org.json.
     */
    fun getDistance(index: Int): Int {
        return distances?.getJSONArray(index - 1)?.getInt(targetStation - 1) ?: -1
    }

}
