/*
 * Defines an abstract SQLiteOpenHelper base that opens one database file, "transapp.db", with a
 * fixed schema version. onCreate builds four app tables, and onUpgrade clears six other tables
 * before calling onCreate again. The companion object caches one instance each of four helper
 * classes. Each getter creates its instance on first use from the application context, and
 * initialize rebuilds all four from a given context.
 */
package cl.solrotec.isci.transportinspector.repository.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.FavoriteStopHelper
import cl.solrotec.isci.transportinspector.database.NotificationHelper
import cl.solrotec.isci.transportinspector.database.RecentSearchHelper
import cl.solrotec.isci.transportinspector.database.ServiceNotShownHelper

/**
 * A parent class for the database object. Most of this is provided by the SQLiteOpenHelper. The CREATE_* strings
 * are written for each SQLite method of creating a table.
 */
abstract class AppSqliteHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Every statement uses IF NOT EXISTS, so running this again on an existing database keeps
     * present tables and their rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_RECENT_TABLE)
        db.execSQL(CREATE_SERVICE_NOT_SHOWN_TABLE)
        db.execSQL(CREATE_FAVORITE_STOPS_TABLE)
        db.execSQL(CREATE_NOTIFICATIONS_TABLE)
    }

    // Downgrades keep the existing tables untouched.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Runs on any version increase. It drops six tables that onCreate never builds, then calls
     * onCreate. Because of IF NOT EXISTS, recent_v2, service_not_shown, favorite_stops and
     * notifications keep their data and are only created when missing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(DROP_STOP_TABLE)
        db.execSQL(DROP_ROUTE_TABLE)
        db.execSQL(DROP_SERVICE_TABLE)
        db.execSQL(DROP_GRID_TABLE)
        db.execSQL(DROP_FARE_LOAD_POINT_TABLE)
        db.execSQL(DROP_CONFIGURATIONS_TABLE)
        onCreate(db)
    }

    companion object SingletonProvider {

        private const val DATABASE_NAME = "transapp.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing
         * database is opened. Lowering it calls onDowngrade, which here does nothing.
         */
        private const val DATABASE_VERSION = 79

        private var database: cl.solrotec.isci.transportinspector.database.FavoriteStopHelper? = null
        private var preferences: cl.solrotec.isci.transportinspector.database.NotificationHelper? = null
        private var favorites: cl.solrotec.isci.transportinspector.database.RecentSearchHelper? = null
        private var settings: cl.solrotec.isci.transportinspector.database.ServiceNotShownHelper? = null

        /**
         * Checks the cached field and builds the helper only when it is null, so later calls
         * return the same object until initialize replaces it. The three getters below follow the
         * same pattern.
         */
        fun getDatabaseInstance(): cl.solrotec.isci.transportinspector.database.FavoriteStopHelper {
            if(database == null)
                database = FavoriteStopHelper(TranSappApplication.getAppContext())
            return database!!
        }

        fun getPreferencesInstance(): cl.solrotec.isci.transportinspector.database.NotificationHelper {
            if(preferences == null)
                preferences = NotificationHelper(TranSappApplication.getAppContext())
            return preferences!!
        }

        fun getFavoritesInstance(): cl.solrotec.isci.transportinspector.database.RecentSearchHelper {
            if(favorites == null)
                favorites = RecentSearchHelper(TranSappApplication.getAppContext())
            return favorites!!
        }

        fun getSettingsInstance(): cl.solrotec.isci.transportinspector.database.ServiceNotShownHelper {
            if(settings == null)
                settings = ServiceNotShownHelper(TranSappApplication.getAppContext())
            return settings!!
        }

        /**
         * Overwrites all four fields unconditionally. A getter called before this returned an
         * instance that is no longer the cached one afterwards.
         */
        fun initialize(context: Context) {
            database = FavoriteStopHelper(context)
            preferences = NotificationHelper(context)
            favorites = RecentSearchHelper(context)
            settings = ServiceNotShownHelper(context)
        }

        /**
         * Each type fragment begins with a space so it can follow a column name directly. For
         * example, "suggestion_code" plus TEXT_TYPE gives "suggestion_code TEXT".
         */
        private const val TEXT_TYPE = " TEXT"
        private const val INTEGER_TYPE = " INTEGER"
        /**
         * A row inserted without suggestion_date gets SQLite's CURRENT_TIMESTAMP, a UTC
         * "YYYY-MM-DD HH:MM:SS" text.
         */
        private const val TIMESTAMP_TYPE = " DATETIME DEFAULT CURRENT_TIMESTAMP"
        private const val SEPARATOR = ","

        private const val CREATE_RECENT_TABLE =
                "CREATE TABLE IF NOT EXISTS recent_v2 (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL$SEPARATOR" +
                        "suggestion_code$TEXT_TYPE$SEPARATOR" +
                        "suggestion_zone$TEXT_TYPE$SEPARATOR" +
                        "suggestion_type$TEXT_TYPE$SEPARATOR" +
                        "suggestion_date$TIMESTAMP_TYPE )"

        /**
         * Expands to "UNIQUE (bus_stop,service)". A second plain insert of the same stop and
         * service pair is rejected by SQLite.
         */
        private const val CREATE_SERVICE_NOT_SHOWN_TABLE =
                "CREATE TABLE IF NOT EXISTS service_not_shown (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL$SEPARATOR" +
                        "bus_stop$TEXT_TYPE$SEPARATOR" +
                        "service$TEXT_TYPE$SEPARATOR" +
                        " UNIQUE (bus_stop${SEPARATOR}service))"

        private const val CREATE_FAVORITE_STOPS_TABLE =
                "CREATE TABLE IF NOT EXISTS favorite_stops (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL$SEPARATOR" +
                        "service$TEXT_TYPE$SEPARATOR" +
                        "zone$TEXT_TYPE)"

        /**
         * Only type is INTEGER here. date, seen and sent_date are stored as TEXT, so their order
         * and comparisons follow string rules.
         */
        private const val CREATE_NOTIFICATIONS_TABLE =
                "CREATE TABLE IF NOT EXISTS notifications (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL$SEPARATOR" +
                        "type$INTEGER_TYPE$SEPARATOR" +
                        "message$TEXT_TYPE$SEPARATOR" +
                        "long_message$TEXT_TYPE$SEPARATOR" +
                        "date$TEXT_TYPE$SEPARATOR" +
                        "seen$TEXT_TYPE$SEPARATOR" +
                        "title$TEXT_TYPE$SEPARATOR" +
                        "sender$TEXT_TYPE$SEPARATOR" +
                        "sent_date$TEXT_TYPE)"

        /**
         * IF EXISTS lets onUpgrade run on a database where any of these tables is absent without
         * raising an error.
         */
        private const val DROP_STOP_TABLE = "DROP TABLE IF EXISTS stop"
        private const val DROP_ROUTE_TABLE = "DROP TABLE IF EXISTS route"
        private const val DROP_SERVICE_TABLE = "DROP TABLE IF EXISTS service"
        private const val DROP_GRID_TABLE = "DROP TABLE IF EXISTS grid"
        private const val DROP_FARE_LOAD_POINT_TABLE =
                "DROP TABLE IF EXISTS fare_load_point"
        private const val DROP_CONFIGURATIONS_TABLE =
                "DROP TABLE IF EXISTS configurations"

    }
}
