/*
 * Declares the app's Room database over nine entity tables and hands out one shared instance,
 * built on first request and kept in a companion field. Callers reach each table through the
 * abstract DAO accessors, whose implementations Room generates, and list columns pass through
 * Converters on the way in and out.
 */
package cl.solrotec.isci.transportinspector.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cl.solrotec.isci.transportinspector.database.room.dao.BusStopDao
import cl.solrotec.isci.transportinspector.database.room.dao.FarepointDao
import cl.solrotec.isci.transportinspector.database.room.dao.GridElementDao
import cl.solrotec.isci.transportinspector.database.room.dao.KeyDao
import cl.solrotec.isci.transportinspector.database.room.dao.MetroMapperDao
import cl.solrotec.isci.transportinspector.database.room.dao.MetroPredictorDao
import cl.solrotec.isci.transportinspector.database.room.dao.MetroScheduleDao
import cl.solrotec.isci.transportinspector.database.room.dao.RouteDao
import cl.solrotec.isci.transportinspector.database.room.dao.ShapeDao
import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.database.room.model.Grid
import cl.solrotec.isci.transportinspector.database.room.model.MetroMapperData
import cl.solrotec.isci.transportinspector.database.room.model.MetroPredictionData
import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Shape
import cl.solrotec.isci.transportinspector.database.room.model.Stop

/**
 * Changing version away from the schema already on the device triggers the destructive fallback
 * set below, and exportSchema = false means no schema file is written at build time.
 */
@Database(
    entities = [
        Configuration2::class,
        Farepoint::class,
        MetroSchedule::class,
        MetroPredictionData::class,
        MetroMapperData::class,
        Route::class,
        Stop::class,
        Grid::class,
        Shape::class
    ],
    version = 6,
    exportSchema = false
)
/**
 * Registers Converters so List<String> fields are stored as JSON text and a null column reads back
 * as an empty list.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        /**
         * Stays null until the first getInstance call builds the database.
         */
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                    // Passes applicationContext so the singleton does not hold on to an activity
                    // or other short-lived context given by the caller.
                    val builder = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "new_transapp.db"
                    )
                    // With no migrations supplied, a version mismatch makes Room drop and recreate
                    // every table, so all stored rows are lost and must be reloaded.
                    builder.fallbackToDestructiveMigration()
                    INSTANCE = builder.build()
                }
            }
            // The block above has assigned INSTANCE by this point, so the cast succeeds.
            return INSTANCE as AppDatabase
        }
    }

    /**
     * keyDao serves the configuration table, whose rows are Configuration2 entities.
     */
    abstract fun keyDao(): KeyDao
    abstract fun farepointDao(): FarepointDao
    abstract fun gridElementDao(): GridElementDao
    abstract fun metroMapperDao(): MetroMapperDao
    abstract fun metroPredictorDao(): MetroPredictorDao
    abstract fun metroScheduleDao(): MetroScheduleDao
    abstract fun routeDao(): RouteDao
    abstract fun shapeDao(): ShapeDao
    abstract fun busStopDao(): BusStopDao
}
