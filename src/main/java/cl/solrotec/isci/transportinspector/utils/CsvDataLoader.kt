/*
 * Reads CSV files from the app's private file storage and turns each data row into a Room model
 * object, returning them as a list. Every reader follows the same steps: open the named file with
 * openFileInput, decode it as UTF-8, skip the header line (except readMetroPredictors), buffer all
 * remaining lines, then split each line on a fixed separator and map columns by position.
 * fileExists lets callers check first, since openFileInput throws FileNotFoundException for a
 * missing file. A short row or a non-numeric value in a numeric column throws and stops the whole
 * load; readRoutes also renames duplicated route variants before returning.
 */
package cl.solrotec.isci.transportinspector.utils

import android.content.Context
import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.database.room.model.Grid
import cl.solrotec.isci.transportinspector.database.room.model.MetroMapperData
import cl.solrotec.isci.transportinspector.database.room.model.MetroPredictionData
import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Shape
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import timber.log.Timber
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

/** Clase para la carga de los análisis en csv a la base de datos. */
class CsvDataLoader {

    /**
     * Verifica si el archivo existe en el sistema de archivos.
     *
     * @param context Contexto de la aplicación.
     * @param fileName Nombre del archivo.
     * @return Si existe o no el archivo.
     */
    fun fileExists(context: Context, fileName: String?): Boolean {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput reads from, so a true result means the matching reader can open the
        // file.
        val file = context.getFileStreamPath(fileName)
        return file != null && file.exists()
    }

    /** Función para la carga de la información de Farepoint. */
    fun readLoadFarePoints(context: Context): List<Farepoint> {

        // Throws FileNotFoundException if loadfarepoint.csv has not been written to private
        // storage; check with fileExists first.
        val fis: FileInputStream = context.openFileInput("loadfarepoint.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        // Reads until readLine returns null at end of file, keeping every line including blank
        // ones; a blank line later throws when its missing columns are indexed.
        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        // Capacity is preset to the row count because each buffered line becomes exactly one
        // object.
        val returnList: MutableList<Farepoint> = ArrayList(fields.size)
        for (f: String in fields) {
            // Kotlin's split keeps trailing empty fields, so a row ending in ';' still yields a
            // final empty column; rows need at least eight fields or indexing throws.
            val s = f.split(";")
            val privateIdFP = s[0]
            val entityId = s[1]
            val name = s[2]
            val address = s[3]
            val schedule = s[4]
            val latitude = s[5].toDouble()
            val longitude = s[6].toDouble()
            val services = s[7]

            // The constructor takes longitude before latitude, the reverse of the column order, so
            // the values from columns 5 and 6 are passed in swapped order.
            val fp =
                Farepoint(
                    privateIdFP, entityId, name, address, schedule, longitude, latitude, services)

            returnList.add(fp)
        }
        return returnList
    }

    /** Función para la carga de la información de Grid. */
    fun readGrid(context: Context): List<Grid> {
        val fis: FileInputStream = context.openFileInput("grid.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<Grid> = ArrayList(fields.size)
        for (f: String in fields) {
            val s = f.split(";")

            // Empty list columns map to emptyList() instead of being split, because splitting an
            // empty string on '|' would give a single empty entry.
            val stops = if (s[2].isEmpty()) emptyList() else s[2].split("|")
            val services = if (s[3].isEmpty()) emptyList() else s[3].split("|")
            val segments = if (s[4].isEmpty()) emptyList() else s[4].split("|")
            val farepoints = if (s[5].isEmpty()) emptyList() else s[5].split("|")

            // Columns 0 and 1 must parse as Int; a decimal or blank value throws
            // NumberFormatException.
            val latCellMin = s[0].toInt()
            val lonCellMin = s[1].toInt()

            val gridElement =
                Grid(latCellMin, lonCellMin, stops, services, segments, farepoints)

            returnList.add(gridElement)
        }

        return returnList
    }

    /** Función para la carga de la información de Stations de Metro. */
    fun readMetroStations(context: Context): List<MetroMapperData> {
        val fis: FileInputStream = context.openFileInput("metrostation.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()

            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<MetroMapperData> = ArrayList(fields.size)

        for (f: String in fields) {
            // This file alone is comma-separated, so a station name containing a comma spills into
            // extra fields and only the part before the comma is kept in station_name.
            val s = f.split(",")

            val id = s[0]
            // This local line shadows the outer line variable inside the for body; the read loop
            // has already finished, so nothing depends on the outer one here.
            val line = s[1]
            val latitude = s[2].toDouble()
            val longitude = s[3].toDouble()
            val station_id = s[4]
            val station_name = s[5]

            val metroMapper =
                MetroMapperData(id, line, latitude, longitude, station_id, station_name)
            returnList.add(metroMapper)
        }

        return returnList
    }

    /** Función para la carga de la información de Metro Predictors. */
    fun readMetroPredictors(context: Context): List<MetroPredictionData> {
        // Unlike the other readers no header is skipped, so every line of metropredictor.csv,
        // including the first, becomes a MetroPredictionData.
        val fis: FileInputStream = context.openFileInput("metropredictor.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val csvdata: MutableList<String> = ArrayList()
        var line: String? = ""

        while (true) {
            line = reader.readLine()
            if (null != line) {
                csvdata.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<MetroPredictionData> = ArrayList(csvdata.size)

        for (row in csvdata) {
            val rowData: Array<String> = row.split(";").toTypedArray()

            // Column 2 holds values joined by '-', so 'A-B-C' becomes [A, B, C]; an empty column
            // gives a one-element list holding an empty string.
            val stations = rowData[2].split("-")
            val predictor = rowData[1]
            val stId = rowData[0]

            val metroPredictorD = MetroPredictionData(stId, stations, predictor)
            returnList.add(metroPredictorD)
        }

        return returnList
    }

    /** Función para la carga de la información de Metro Schedules. */
    fun readMetroSchedules(context: Context): List<MetroSchedule> {
        val fis: FileInputStream = context.openFileInput("metroschedule.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<MetroSchedule> = ArrayList(fields.size)
        for (f: String in fields) {
            val s = f.split(";")

            val idStrE = s[0]
            // Column 1 is never read; fields map from 0 and then 2 through 15, so rows need 16
            // columns.
            val fetaStrE = s[2]
            val fechaE = s[3]
            val lineaE = s[4]
            val servE = s[5]
            val disporE = s[6]
            val bhe1 = s[7]
            val bhe2 = s[8]
            val ls1E = s[9]
            val ls2E = s[10]
            val BalE = s[11]
            val BaongE = s[12]
            val LceE = s[13]
            val LevE = s[14]
            val norapE = s[15]

            // The text in column 15 becomes a numeric code: 'ROJA' gives 1, 'VERDE' 2,
            // 'VERDE/ROJA' 3, and any other text, including a blank or differently cased value, 0.
            val color =
                when (norapE) {
                    "ROJA" -> 1
                    "VERDE" -> 2
                    "VERDE/ROJA" -> 3
                    else -> 0
                }

            val metroSchedule =
                MetroSchedule(
                    idStrE,
                    fetaStrE,
                    fechaE,
                    lineaE,
                    servE,
                    disporE,
                    bhe1,
                    bhe2,
                    ls1E,
                    ls2E,
                    BalE,
                    BaongE,
                    LceE,
                    LevE,
                    color)

            returnList.add(metroSchedule)
        }

        return returnList
    }

    /** Función para la carga de la información de Routes. */
    fun readRoutes(context: Context): List<Route> {
        val fis: FileInputStream = context.openFileInput("route.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val csvData: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                csvData.add(line)
            } else {
                break
            }
        }

        val routes: MutableList<Route> = ArrayList()
        for (row in csvData) {
            val rowData: Array<String> = row.split(";").toTypedArray()

            // Stops are split on '|' with no empty check, so an empty column gives a list holding
            // one empty string.
            val stops = rowData[9].split("|")
            val code = rowData[1]
            val mode = rowData[0].toInt()
            val direction = rowData[2]
            val variantCode = rowData[3]
            val dayType = rowData[4]
            val shapeId = rowData[5]
            val headway = rowData[6]
            val color = rowData[7]
            val headsign = rowData[8]
            // Column 10 must be an integer; any other text throws NumberFormatException and aborts
            // the whole load.
            val isLoop = rowData[10].toInt()

            val r = Route(
                code,
                mode,
                direction,
                variantCode,
                dayType,
                shapeId,
                headway,
                color,
                headsign,
                stops,
                isLoop)
            routes.add(r)
        }

        // Hotfix para solucionar la duplicidad de rutas. Se agrega el codigo de la variante mas un
        // consecutivo por camion duplicado.
        val set: MutableSet<String> = LinkedHashSet()
        // One counter serves all duplicates, so suffixes follow the order duplicates are met, not
        // each key: the first repeat of any route gets suffix 0, the next repeat 1, and so on.
        var i = 0
        for (route in routes) {
            // The key joins code, direction, variant, day type and shape id with '-'. Example: two
            // rows 101, I, A, L, s1 both give key 101-I-A-L-s1, and the second has its variantCode
            // changed to A0.
            val uniqueId =
                route.code + "-" + route.direction + "-" + route.variantCode + "-" +
                    route.dayType + "-" + route.shape_id
            // The renamed route's new key is not added, and the set still holds the original key,
            // so every further copy is renamed too, e.g. a third copy becomes A1 if no other
            // duplicate came between.
            if (set.contains(uniqueId)) {
                route.variantCode = route.variantCode + i
                ++i

                // Each duplicate is logged at error level with its original key.
                Timber.e("ERROR $uniqueId")
            } else {
                set.add(uniqueId)
            }
        }

        return routes
    }

    /** Función para la carga de la información de Shapes. */
    fun readShapes(context: Context): List<Shape> {
        val fis: FileInputStream = context.openFileInput("shape.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<Shape> = ArrayList(fields.size)
        for (f: String in fields) {
            val s = f.split(";")

            val idT = s[0]
            val latitude = s[1].toDouble()
            val longitude = s[2].toDouble()

            // Column 3 is parsed as Int and passed as the fourth Shape argument; rows need four
            // columns.
            val shapes = Shape(idT, latitude, longitude, s[3].toInt())
            returnList.add(shapes)
        }
        
        return returnList
    }

    /** Función para la carga de la información de Stops. */
    fun readStops(context: Context): List<Stop> {
        val fis: FileInputStream = context.openFileInput("stop.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Salta los headers
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<Stop> = ArrayList(fields.size)
        for (f: String in fields) {
            val s = f.split(";")

            // Services are split on '|' without an empty check, so an empty column gives one empty
            // string rather than an empty list.
            val services = s[5].split("|")

            val code = s[1]
            val name = s[2]
            val mode = s[0].toInt()
            val latitude = s[3].toDouble()
            val longitude = s[4].toDouble()
            // Column 6 must parse as Int, as must column 0 above; either failing throws
            // NumberFormatException.
            val vp = s[6].toInt()

            val stop = Stop(code, name, mode, latitude, longitude, services, vp)
            returnList.add(stop)
        }

        return returnList
    }

    /** Función para la carga de la información de Parameters. */
    fun readParameters(context: Context): List<Configuration2> {
        val fis: FileInputStream = context.openFileInput("parameters.csv")
        val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))

        val fields: MutableList<String> = ArrayList()
        var line: String? = ""

        // Omit header
        reader.readLine()

        while (true) {
            line = reader.readLine()
            if (null != line) {
                fields.add(line)
            } else {
                break
            }
        }

        val returnList: MutableList<Configuration2> = ArrayList(fields.size)
        // Each row yields a name and value pair; columns after the second are ignored, and a row
        // without a ';' throws when s[1] is read.
        for (f: String in fields) {
            val s = f.split(";")

            val nameV = s[0]
            val valueV = s[1]

            val config = Configuration2(nameV, valueV)
            returnList.add(config)
        }

        return returnList
    }
}
