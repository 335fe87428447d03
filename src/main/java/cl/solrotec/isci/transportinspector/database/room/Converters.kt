package cl.solrotec.isci.transportinspector.database.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections

class Converters {

    companion object {
        /**
         * Serializes a list of strings into a JSON string.
         */
        @TypeConverter
        @JvmStatic
        fun toJson(someObjects: List<String>): String {
            return gson.toJson(someObjects)
        }

        /**
         * Deserializes a JSON string into a list of strings; null gives an empty list.
         */
        @TypeConverter
        @JvmStatic
        fun fromJson(data: String?): List<String> {
            // A null column becomes an empty list rather than null, so readers never have to
            // handle null.
            if (data == null)
                return Collections.emptyList()
            // The TypeToken keeps the generic element type that erasure would drop, so Gson builds
            // a List of String.
            val listType = object : TypeToken<List<String>>() {}.type
            return gson.fromJson(data, listType)
        }

        private var gson = Gson()
    }

}
