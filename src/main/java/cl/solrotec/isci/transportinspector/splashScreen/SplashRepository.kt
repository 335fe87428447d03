/*
 * Builds the Rx pipelines that supply the app's transit data at startup, either from data packed
 * with the app or from a zip downloaded for a given gtfs id. Both paths unpack into CSV files in
 * the app's files directory, parse them into one DatabaseContents and then delete the files, so
 * every load needs a fresh unpack first. The result can then go to replaceDatabase, which swaps
 * every Room table in one transaction. The version string is kept in default shared preferences
 * under the key that databaseVersion reads back. Parsing also sets ZoneManager flags from which
 * optional files were present.
 */
package cl.solrotec.isci.transportinspector.splashScreen

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.api.RequestTimer
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.ZoneApi
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.LiveDatabase as DatabaseContents
import cl.solrotec.isci.transportinspector.model.VersionInfo
import cl.solrotec.isci.transportinspector.utils.AssetUnzipper
import cl.solrotec.isci.transportinspector.utils.CsvDataLoader
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface SplashRepository {
    /**
     * Unpacks the saved data, and only once that completes parses the CSVs; no scheduler is set
     * here, so both run on the thread that subscribes.
     */
    fun loadSavedData(context: Context): Single<DatabaseContents>

    /**
     * Downloads, unpacks, and loads a database from the server.
     */
    fun downloadData(context: Context, gtfsId: String): Single<DatabaseContents>

    val databaseVersion: String
    fun fetchVersion(context: Context, gtfsId: String): Single<String>

    fun replaceDatabase(context: Context, liveDatabase: DatabaseContents): Completable
    fun saveDatabaseVersion(version: String): Completable

    class SplashRepositoryImpl : SplashRepository {
        override fun loadSavedData(context: Context): Single<DatabaseContents> {
            return decompressSavedData(context).andThen(loadLocalData(context))
        }

        /**
         * Fetch, write to files.zip and unzip run in sequence on the io scheduler because the
         * fetch blocks; parsing is subscribed when unzipping completes, so it continues on that io
         * thread. A failure in any stage skips the rest and reaches the subscriber as an error.
         */
        override fun downloadData(context: Context, gtfsId: String): Single<DatabaseContents> {

            return Single.create(ResponseBodyFetcher(gtfsId))
                    .flatMapCompletable { responseBody: ResponseBody -> writeRawDataToDisk(context, responseBody) }
                    .andThen(decompressRawData(context))
                    .subscribeOn(Schedulers.io())
                    .andThen(loadLocalData(context))

        }

        /**
         * Reads the key that SaveVersionAction writes, falling back to an empty string when
         * nothing has been stored.
         */
        override val databaseVersion: String
            get() = TranSappApplication.defaultPreferences.getString("transapp_app_database_version_3", "") ?: ""


        /**
         * Emits the version the server reports for this gtfs id; the request is queued
         * asynchronously and the result arrives through VersionCallback.
         */
        override fun fetchVersion(context: Context, gtfsId: String): Single<String> {
            return Single.create(VersionFetcher(gtfsId))
        }

        /**
         * The table swap runs on the io scheduler, and its completion or error is delivered on the
         * main thread.
         */
        override fun replaceDatabase(context: Context, liveDatabase: DatabaseContents): Completable {
            val database = AppDatabase.getInstance(context)
            return Completable.create(DeleteInsertDatabase(database, liveDatabase))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The Completable sets no scheduler, so the synchronous commit in SaveVersionAction runs
         * on the subscribing thread; the suppressed lint check is the one that flags commit.
         */
        @SuppressLint("ApplySharedPref")
        override fun saveDatabaseVersion(version: String): Completable {
            return Completable.fromAction(SaveVersionAction(version))
        }

        private fun writeRawDataToDisk(context: Context, responseBody: ResponseBody): Completable {
            return Completable.create(RawDataWriter(context, responseBody))
        }

        private fun decompressRawData(context: Context): Completable {
            return Completable.create(RawDataDecompressor(context))
        }

        private fun decompressSavedData(context: Context): Completable {
            return Completable.create(SavedDataDecompressor(context))
        }

        private fun loadLocalData(context: Context): SingleSource<DatabaseContents> {
            return LoadDataSingle(context)
        }

        /**
         * Parses the unpacked CSVs into one DatabaseContents. Grid, stops, routes, parameters and
         * shapes are always read, so a problem with any of them ends in onError. Fare points and
         * the three metro files are read only when present and become empty lists otherwise.
         */
        private class LoadDataSingle(private val context: Context) : SingleSource<DatabaseContents> {
            override fun subscribe(observer: SingleObserver<in DatabaseContents>) {
                Timber.d("Loading data")
                try {
                    val grids = CsvDataLoader().readGrid(context)
                    val stops = CsvDataLoader().readStops(context)
                    val routes = CsvDataLoader().readRoutes(context)
                    val keys = CsvDataLoader().readParameters(context)

                    // Zone checking is switched on or off by whether this data set has fare
                    // points, so the ZoneManager flag follows the data set loaded last.
                    val loadFarePoints = if (CsvDataLoader().fileExists(context, "loadfarepoint.csv")) {
                        ZoneManager.getInstance().setZoneCheckEnabled(true)
                        CsvDataLoader().readLoadFarePoints(context)
                    } else {
                        ZoneManager.getInstance().setZoneCheckEnabled(false)
                        listOf()
                    }

                    val shapes = CsvDataLoader().readShapes(context)
                    val metroSchedule = if (CsvDataLoader().fileExists(context, "metroschedule.csv")) {
                        CsvDataLoader().readMetroSchedules(context)
                    } else {
                        listOf()
                    }
                    val metroStations = if (CsvDataLoader().fileExists(context, "metrostation.csv")) {
                        CsvDataLoader().readMetroStations(context)
                    } else {
                        listOf()
                    }
                    val metroPredictors = if (CsvDataLoader().fileExists(context, "metropredictor.csv")) {
                        // Metro availability likewise depends only on the predictor file;
                        // schedules and stations do not affect it.
                        ZoneManager.getInstance().setMetroAvailable(true)
                        CsvDataLoader().readMetroPredictors(context)
                    } else {
                        ZoneManager.getInstance().setMetroAvailable(false)
                        listOf()
                    }

                    Timber.d("LOAD done")
                    // Every file is deleted, so no optional file of this zone is left for the
                    // next load; the log shows false when any of them was missing.
                    Timber.d("CLEAN done, deleted: " +
                            (context.deleteFile("stop.csv")
                                    and context.deleteFile("grid.csv")
                                    and context.deleteFile("route.csv")
                                    and context.deleteFile("parameters.csv")
                                    and context.deleteFile("loadfarepoint.csv")
                                    and context.deleteFile("shape.csv")
                                    and context.deleteFile("metroschedule.csv")
                                    and context.deleteFile("metrostation.csv")
                                    and context.deleteFile("metropredictor.csv")
                                    and context.deleteFile("files.zip")))
                    // The constructor takes stops before grids, unlike the read order above; keys
                    // come from parameters.csv.
                    observer.onSuccess(DatabaseContents(stops, grids, routes, keys, loadFarePoints, shapes, metroSchedule, metroStations, metroPredictors))
                } catch (e: Exception) {
                    observer.onError(e)
                }
            }
        }

        /**
         * The emitter is not finished inside subscribe; VersionCallback finishes it when the timed
         * request returns or fails.
         */
        private class VersionFetcher(private val gtfsId: String) : SingleOnSubscribe<String> {
            @Throws(Exception::class)
            override fun subscribe(emitter: SingleEmitter<String>) {
                val call = RetrofitClient.getInstance().create(ZoneApi::class.java)
                        .getGtfsVersion(gtfsId)
                RequestTimer().enqueueTimed(call, VersionCallback(emitter), "gtfs/version/")

            }

            class VersionCallback(private val emitter: SingleEmitter<String>) : Callback<VersionInfo?> {
                override fun onResponse(call: Call<VersionInfo?>, response: Response<VersionInfo?>) {
                    Log.d("CrashT", "onResponse")
                    // A response with no body, which Retrofit gives for a non-success HTTP status,
                    // and a body with a null version both end as an error with an empty message.
                    if (response.body()?.version == null) {
                        emitter.onError(Throwable(""))
                    } else {
                        response.body()?.version?.let { emitter.onSuccess(it) }
                    }
                }

                override fun onFailure(call: Call<VersionInfo?>, t: Throwable) {
                    emitter.onError(t)
                }
            }
        }

        /**
         * All nine tables are cleared before any is filled, inside one Room transaction, so an
         * exception from any DAO call rolls everything back. The previous data is kept, and the
         * exception is passed to onError.
         */
        private class DeleteInsertDatabase(private val database: AppDatabase, private val liveDatabase: DatabaseContents) : CompletableOnSubscribe {
            @Throws(Exception::class)
            override fun subscribe(emitter: CompletableEmitter) {
                Timber.d("getDeleteInsertDatabaseCompletable")
                try {
                    database.runInTransaction {
                        database.busStopDao().deleteAll()
                        database.gridElementDao().deleteAll()
                        database.routeDao().deleteAll()
                        database.keyDao().deleteAll()
                        database.farepointDao().deleteAll()
                        database.shapeDao().deleteAll()
                        database.metroScheduleDao().deleteAll()
                        database.metroMapperDao().deleteAll()
                        database.metroPredictorDao().deleteAll()
                        database.busStopDao().insertAll(liveDatabase.busStops)
                        database.gridElementDao().insertAll(liveDatabase.gridElements)
                        database.routeDao().insertAll(liveDatabase.routes)
                        database.keyDao().insertAll(liveDatabase.keys)
                        database.farepointDao().insertAll(liveDatabase.farepoints)
                        database.shapeDao().insertAll(liveDatabase.shapes)
                        database.metroScheduleDao().insertAll(liveDatabase.metroSchedule)
                        database.metroMapperDao().insertAll(liveDatabase.metroMapper)
                        database.metroPredictorDao().insertAll(liveDatabase.metroPredictor)
                    }

                    Timber.d("DELETE and INSERT done")
                    emitter.onComplete()
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }
        }

        /**
         * Copies the download into files.zip in the files directory, replacing any earlier file,
         * in chunks of at most 4096 bytes; a 10000-byte body may be written as 4096, 4096 and 1808
         * bytes before read returns -1.
         */
        private class RawDataWriter(private val context: Context, private val responseBody: ResponseBody) : CompletableOnSubscribe {
            override fun subscribe(emitter: CompletableEmitter) {
                Timber.d("writeRawLiveDataToDisk")
                val file = File(context.getFilesDir(), "files.zip")
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    val fileReader = ByteArray(4096)
                    inputStream = responseBody.byteStream()
                    outputStream = FileOutputStream(file)
                    var read: Int
                    while (true) {
                        read = inputStream.read(fileReader)
                        if (read == -1) {
                            break
                        }
                        outputStream.write(fileReader, 0, read)
                    }
                    outputStream.flush()
                    Timber.d("writeRawLiveDataToDisk: DONE")
                    emitter.onComplete()
                } catch (e: IOException) {
                    // Only IOException is caught here, and it is wrapped in a new Throwable before
                    // reaching the subscriber.
                    emitter.onError(Throwable(e))
                } finally {
                    // Both streams are closed whether the copy succeeded or not.
                    inputStream?.close()
                    if (outputStream != null) {
                        outputStream.close()
                    }
                }
            }
        }

        /**
         * execute blocks the current thread, which is why downloadData subscribes this chain on
         * the io scheduler.
         */
        private class ResponseBodyFetcher(private val gtfsId: String) : SingleOnSubscribe<ResponseBody> {
            @Throws(Exception::class)
            override fun subscribe(emitter: SingleEmitter<ResponseBody>) {
                val call = RetrofitClient.getInstance().create(ZoneApi::class.java)
                        .downloadGtfs(gtfsId)
                try {
                    val responseBody = call.execute().body()
                    if (responseBody != null) {
                        emitter.onSuccess(responseBody)
                    } else {
                        // A null body stops the chain before anything is written to disk.
                        emitter.onError(Throwable("Null Body"))
                    }
                } catch (e: Exception) {
                    // The cause of the exception is reported when it has one, otherwise the
                    // exception itself.
                    val cause = e.cause
                    emitter.onError(cause ?: e)
                }
            }
        }

        /**
         * The boolean from unzip decides between completing and failing with a bare Error that
         * carries no message.
         */
        private class RawDataDecompressor(private val context: Context) : CompletableOnSubscribe {
            override fun subscribe(emitter: CompletableEmitter) {
                Timber.d("decompressRawLiveData")
                if (AssetUnzipper("files.zip", "").unzip(context)) {
                    Timber.d("decompressRawLiveData: DONE")
                    emitter.onComplete()
                } else {
                    emitter.onError(Error())
                }
            }
        }

        /**
         * Same contract as RawDataDecompressor, but built with the one-argument AssetUnzipper
         * constructor.
         */
        private class SavedDataDecompressor(private val context: Context) : CompletableOnSubscribe {
            override fun subscribe(emitter: CompletableEmitter) {
                Timber.d("decompressSavedLiveData")
                if (AssetUnzipper("").unzip(context)) {
                    Timber.d("decompressSavedLiveData: DONE")
                    emitter.onComplete()
                } else {
                    emitter.onError(Error())
                }
            }
        }

        /**
         * Stores the version under the same key databaseVersion reads; commit finishes the disk
         * write before run returns.
         */
        private class SaveVersionAction(private val version: String) : Action {
            @Throws(Exception::class)
            override fun run() {
                Timber.d("SAVE done")
                TranSappApplication
                        .defaultPreferences
                        .edit()
                        .putString("transapp_app_database_version_3", version)
                        .commit()
            }
        }
    }
}
