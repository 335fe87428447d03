/*
 * Implements AppDatabase on SQLite through Room. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops and checks nine tables at schema version 6, then hands that helper to
 * the factory from the DatabaseConfiguration. createInvalidationTracker registers the same nine
 * table names so that writes through the DAOs can notify observers. Each DAO accessor builds its
 * implementation on first use, bound to this database, and then returns that one instance, using
 * volatile fields and double-checked locking. Room calls the two create methods while it sets the
 * database up, and the DAOs work only once onOpen has stored the opened connection.
 */
package cl.solrotec.isci.transportinspector.database.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import cl.solrotec.isci.transportinspector.database.room.dao.BusStopDao;
import cl.solrotec.isci.transportinspector.database.room.dao.ConfigurationDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.FarePointDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.FarepointDao;
import cl.solrotec.isci.transportinspector.database.room.dao.GridDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.GridElementDao;
import cl.solrotec.isci.transportinspector.database.room.dao.KeyDao;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroMapperDao;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroMapperDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroPredictionDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroPredictorDao;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroScheduleDao;
import cl.solrotec.isci.transportinspector.database.room.dao.MetroScheduleDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.RouteDao;
import cl.solrotec.isci.transportinspector.database.room.dao.RouteDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.ShapeDao;
import cl.solrotec.isci.transportinspector.database.room.dao.ShapeDaoImpl;
import cl.solrotec.isci.transportinspector.database.room.dao.StopDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Only unchecked-cast warnings are suppressed for the class; the code does not rely on this.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Each DAO field stays null until its accessor first runs. The fields are volatile so that
     * another thread reading a non-null reference outside the lock also sees the fully built DAO.
     */
    private volatile KeyDao keyDao;
    private volatile FarepointDao farepointDao;
    private volatile GridElementDao gridElementDao;
    private volatile MetroMapperDao metroMapperDao;
    private volatile MetroPredictorDao metroPredictorDao;
    private volatile MetroScheduleDao metroScheduleDao;
    private volatile RouteDao routeDao;
    private volatile ShapeDao shapeDao;
    private volatile BusStopDao busStopDao;

    /**
     * Room calls this once while it sets the database up. The returned helper opens the file named
     * in config and sends create, upgrade and open events through the delegate below.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 6 passed to the Delegate is the schema version. When a stored database has a
        // different version, RoomOpenHelper runs the registered migrations, or drops and recreates
        // the tables if destructive fallback is allowed.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column is NOT NULL, so inserting an entity whose text field is null fails
                // at the SQLite level. The stop key is the single column code.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `stop` (`code` TEXT NOT NULL, `name` TEXT NOT NULL, `mode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `services` TEXT NOT NULL, `resourceId` INTEGER NOT NULL, PRIMARY KEY(`code`))");
                // Grid rows are keyed by the integer pair (iLat, iLon). For example, rows (3, 7)
                // and (7, 3) are distinct, but a second (3, 7) row collides with the first.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `grid` (`iLat` INTEGER NOT NULL, `iLon` INTEGER NOT NULL, `stops` TEXT NOT NULL, `services` TEXT NOT NULL, `segments` TEXT NOT NULL, `farepoints` TEXT NOT NULL, PRIMARY KEY(`iLat`, `iLon`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `configuration` (`conf_key` TEXT NOT NULL, `conf_value` TEXT NOT NULL, PRIMARY KEY(`conf_key`))");
                // The route key has five parts, so one code can have many rows. For example, the
                // same code with two directions and two day types gives four distinct keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `route` (`code` TEXT NOT NULL, `mode` INTEGER NOT NULL, `direction` TEXT NOT NULL, `variant` TEXT NOT NULL, `day_type` TEXT NOT NULL, `shape_id` TEXT NOT NULL, `schedule` TEXT NOT NULL, `color` TEXT NOT NULL, `name` TEXT NOT NULL, `sequence` TEXT NOT NULL, `resource_id` INTEGER NOT NULL, PRIMARY KEY(`code`, `direction`, `variant`, `day_type`, `shape_id`))");
                // Every column of shape is in the key. Two rows conflict only when id, latitude,
                // longitude and seq all match, so one id may repeat a seq with different
                // coordinates.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `shape` (`id` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`id`, `latitude`, `longitude`, `seq`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `farepoint` (`id` TEXT NOT NULL, `entity` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `schedule` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `services` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // The metroSchedule key (code, line, days) allows one station code to have
                // separate rows per line and per day set.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `metroSchedule` (`code` TEXT NOT NULL, `name` TEXT NOT NULL, `line` TEXT NOT NULL, `days` TEXT NOT NULL, `stationOpen` TEXT NOT NULL, `ticketOfficeOpen` TEXT NOT NULL, `ticketOfficeClose` TEXT NOT NULL, `stationClose` TEXT NOT NULL, `destination1` TEXT NOT NULL, `firstTrainD1` TEXT NOT NULL, `lastTrainD1` TEXT NOT NULL, `destination2` TEXT NOT NULL, `firstTrainD2` TEXT NOT NULL, `lastTrainD2` TEXT NOT NULL, `express` INTEGER NOT NULL, PRIMARY KEY(`code`, `line`, `days`))");
                // Only measureId is the key here, so two stations may share the same name or
                // gtfsId as long as their measureId values differ.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `metroMapper` (`line` TEXT NOT NULL, `stationName` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `measureId` TEXT NOT NULL, `gtfsId` TEXT NOT NULL, PRIMARY KEY(`measureId`))");
                // The key lists measureStationIds first although it is the second column. The
                // validation below records this order through the key positions.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `metroPrediction` (`antennaId` TEXT NOT NULL, `measureStationIds` TEXT NOT NULL, `carrier` TEXT NOT NULL, PRIMARY KEY(`measureStationIds`, `antennaId`, `carrier`))");
                // room_master_table stores the schema identity hash. Room reads it on open and
                // refuses a database whose stored hash differs from the expected one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the same id means rerunning this step overwrites the single
                // row instead of adding a second one. The hash must equal the first hash string
                // passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '484bb6f523dea816fd39210873ffd678')");
            }

            // Used by destructive migration: RoomOpenHelper drops these tables and then calls
            // createAllTables. room_master_table is not dropped, and createAllTables rewrites its
            // row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // The drop list must stay in step with the tables in createAllTables. A table left
                // out here would survive a destructive migration with its old layout, and the
                // recreate step would then skip it because of IF NOT EXISTS.
                _db.execSQL("DROP TABLE IF EXISTS `stop`");
                _db.execSQL("DROP TABLE IF EXISTS `grid`");
                _db.execSQL("DROP TABLE IF EXISTS `configuration`");
                _db.execSQL("DROP TABLE IF EXISTS `route`");
                _db.execSQL("DROP TABLE IF EXISTS `shape`");
                _db.execSQL("DROP TABLE IF EXISTS `farepoint`");
                _db.execSQL("DROP TABLE IF EXISTS `metroSchedule`");
                _db.execSQL("DROP TABLE IF EXISTS `metroMapper`");
                _db.execSQL("DROP TABLE IF EXISTS `metroPrediction`");
                // The user callbacks are told about the destructive migration only after all nine
                // drops have run. mCallbacks is null when no callback was added to the builder.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Runs once, after createAllTables, only when the database file is first created. It
            // just forwards the event to every registered callback in order.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs on every open, after any create or migration step.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored before anything else so that DAO queries and the
                // invalidation tracker have a database to work on.
                mDatabase = _db;
                // Sets up change tracking on this connection. It needs the table names from
                // createInvalidationTracker, which Room has already built.
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                // The user onOpen callbacks run last, so they see a database that is stored and
                // already tracked.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Left empty: no work such as recreating triggers or views is done after a migration.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Runs before any migration step. It removes the FTS sync triggers so that migrations
            // can change tables without those triggers firing.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // The shadow table map built in createInvalidationTracker is empty, so no FTS
                // tables are registered for this database.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Checks each table in turn against the layout the entities expect. It returns at the
            // first mismatch and only returns success after all nine tables match. RoomOpenHelper
            // treats a failed result as an invalid schema and stops the open with an error that
            // includes the message.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The map's initial capacity equals the number of columns added after it, seven
                // for stop.
                final HashMap<String, TableInfo.Column> _columnsStop = new HashMap<String, TableInfo.Column>(7);
                // The arguments are name, SQL type, NOT NULL, position in the primary key, default
                // value and origin. Position 1 marks code as the only key column, and 0 on the
                // other columns means they are not part of the key.
                _columnsStop.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("services", new TableInfo.Column("services", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStop.put("resourceId", new TableInfo.Column("resourceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Stop declares no foreign keys and no indices. An index added to the table by
                // hand would make the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysStop = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesStop = new HashSet<TableInfo.Index>(0);
                // The table name must match the CREATE statement exactly, because TableInfo.read
                // looks the table up by this name.
                final TableInfo _infoStop = new TableInfo("stop", _columnsStop, _foreignKeysStop, _indicesStop);
                // Reads the live layout of the table from SQLite so it can be compared with the
                // expected layout.
                final TableInfo _existingStop = TableInfo.read(_db, "stop");
                // The comparison covers the table name, columns (type, NOT NULL, key position,
                // default), foreign keys and indices. A column changed outside a migration
                // therefore makes validation fail here.
                if (!_infoStop.equals(_existingStop)) {
                    // The message names the table and entity class and prints both layouts, so a
                    // failed migration shows which columns differ.
                    return new RoomOpenHelper.ValidationResult(false, "stop(cl.solrotec.isci.transportinspector.database.room.models.Stop).\n"
                            + " Expected:\n" + _infoStop + "\n"
                            + " Found:\n" + _existingStop);
                }
                final HashMap<String, TableInfo.Column> _columnsGrid = new HashMap<String, TableInfo.Column>(6);
                // Key positions 1 and 2 follow the order of PRIMARY KEY(`iLat`, `iLon`). Swapping
                // them would no longer match the stored key order and would fail validation.
                _columnsGrid.put("iLat", new TableInfo.Column("iLat", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGrid.put("iLon", new TableInfo.Column("iLon", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGrid.put("stops", new TableInfo.Column("stops", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGrid.put("services", new TableInfo.Column("services", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGrid.put("segments", new TableInfo.Column("segments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGrid.put("farepoints", new TableInfo.Column("farepoints", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGrid = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGrid = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGrid = new TableInfo("grid", _columnsGrid, _foreignKeysGrid, _indicesGrid);
                final TableInfo _existingGrid = TableInfo.read(_db, "grid");
                if (!_infoGrid.equals(_existingGrid)) {
                    return new RoomOpenHelper.ValidationResult(false, "grid(cl.solrotec.isci.transportinspector.database.room.models.Grid).\n"
                            + " Expected:\n" + _infoGrid + "\n"
                            + " Found:\n" + _existingGrid);
                }
                final HashMap<String, TableInfo.Column> _columnsConfiguration = new HashMap<String, TableInfo.Column>(2);
                // conf_key is the only key column, so each key holds at most one conf_value row.
                _columnsConfiguration.put("conf_key", new TableInfo.Column("conf_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConfiguration.put("conf_value", new TableInfo.Column("conf_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConfiguration = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesConfiguration = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoConfiguration = new TableInfo("configuration", _columnsConfiguration, _foreignKeysConfiguration, _indicesConfiguration);
                final TableInfo _existingConfiguration = TableInfo.read(_db, "configuration");
                if (!_infoConfiguration.equals(_existingConfiguration)) {
                    return new RoomOpenHelper.ValidationResult(false, "configuration(cl.solrotec.isci.transportinspector.database.room.models.Configuration).\n"
                            + " Expected:\n" + _infoConfiguration + "\n"
                            + " Found:\n" + _existingConfiguration);
                }
                // Route key positions run 1 to 5 in the order code, direction, variant, day_type,
                // shape_id, matching the CREATE statement. Columns with position 0 are ordinary
                // data.
                final HashMap<String, TableInfo.Column> _columnsRoute = new HashMap<String, TableInfo.Column>(11);
                _columnsRoute.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("direction", new TableInfo.Column("direction", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("variant", new TableInfo.Column("variant", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("day_type", new TableInfo.Column("day_type", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("shape_id", new TableInfo.Column("shape_id", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("schedule", new TableInfo.Column("schedule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("sequence", new TableInfo.Column("sequence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRoute.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRoute = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRoute = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRoute = new TableInfo("route", _columnsRoute, _foreignKeysRoute, _indicesRoute);
                final TableInfo _existingRoute = TableInfo.read(_db, "route");
                if (!_infoRoute.equals(_existingRoute)) {
                    return new RoomOpenHelper.ValidationResult(false, "route(cl.solrotec.isci.transportinspector.database.room.models.Route).\n"
                            + " Expected:\n" + _infoRoute + "\n"
                            + " Found:\n" + _existingRoute);
                }
                final HashMap<String, TableInfo.Column> _columnsShape = new HashMap<String, TableInfo.Column>(4);
                // Shape numbers all four columns 1 to 4 because every column is part of its key.
                _columnsShape.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsShape.put("latitude", new TableInfo.Column("latitude", "REAL", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsShape.put("longitude", new TableInfo.Column("longitude", "REAL", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsShape.put("seq", new TableInfo.Column("seq", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysShape = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesShape = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoShape = new TableInfo("shape", _columnsShape, _foreignKeysShape, _indicesShape);
                final TableInfo _existingShape = TableInfo.read(_db, "shape");
                if (!_infoShape.equals(_existingShape)) {
                    return new RoomOpenHelper.ValidationResult(false, "shape(cl.solrotec.isci.transportinspector.database.room.models.Shape).\n"
                            + " Expected:\n" + _infoShape + "\n"
                            + " Found:\n" + _existingShape);
                }
                final HashMap<String, TableInfo.Column> _columnsFarepoint = new HashMap<String, TableInfo.Column>(8);
                _columnsFarepoint.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("entity", new TableInfo.Column("entity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("schedule", new TableInfo.Column("schedule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFarepoint.put("services", new TableInfo.Column("services", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFarepoint = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFarepoint = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFarepoint = new TableInfo("farepoint", _columnsFarepoint, _foreignKeysFarepoint, _indicesFarepoint);
                final TableInfo _existingFarepoint = TableInfo.read(_db, "farepoint");
                if (!_infoFarepoint.equals(_existingFarepoint)) {
                    return new RoomOpenHelper.ValidationResult(false, "farepoint(cl.solrotec.isci.transportinspector.database.room.models.Farepoint).\n"
                            + " Expected:\n" + _infoFarepoint + "\n"
                            + " Found:\n" + _existingFarepoint);
                }
                final HashMap<String, TableInfo.Column> _columnsMetroSchedule = new HashMap<String, TableInfo.Column>(15);
                _columnsMetroSchedule.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("line", new TableInfo.Column("line", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("days", new TableInfo.Column("days", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("stationOpen", new TableInfo.Column("stationOpen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("ticketOfficeOpen", new TableInfo.Column("ticketOfficeOpen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("ticketOfficeClose", new TableInfo.Column("ticketOfficeClose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("stationClose", new TableInfo.Column("stationClose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("destination1", new TableInfo.Column("destination1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("firstTrainD1", new TableInfo.Column("firstTrainD1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("lastTrainD1", new TableInfo.Column("lastTrainD1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("destination2", new TableInfo.Column("destination2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("firstTrainD2", new TableInfo.Column("firstTrainD2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("lastTrainD2", new TableInfo.Column("lastTrainD2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroSchedule.put("express", new TableInfo.Column("express", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMetroSchedule = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMetroSchedule = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMetroSchedule = new TableInfo("metroSchedule", _columnsMetroSchedule, _foreignKeysMetroSchedule, _indicesMetroSchedule);
                final TableInfo _existingMetroSchedule = TableInfo.read(_db, "metroSchedule");
                if (!_infoMetroSchedule.equals(_existingMetroSchedule)) {
                    return new RoomOpenHelper.ValidationResult(false, "metroSchedule(cl.solrotec.isci.transportinspector.database.room.models.MetroSchedule).\n"
                            + " Expected:\n" + _infoMetroSchedule + "\n"
                            + " Found:\n" + _existingMetroSchedule);
                }
                // Only measureId carries a key position (1). line and stationName are 0 even
                // though they are listed first.
                final HashMap<String, TableInfo.Column> _columnsMetroMapper = new HashMap<String, TableInfo.Column>(6);
                _columnsMetroMapper.put("line", new TableInfo.Column("line", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroMapper.put("stationName", new TableInfo.Column("stationName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroMapper.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroMapper.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroMapper.put("measureId", new TableInfo.Column("measureId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroMapper.put("gtfsId", new TableInfo.Column("gtfsId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMetroMapper = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMetroMapper = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMetroMapper = new TableInfo("metroMapper", _columnsMetroMapper, _foreignKeysMetroMapper, _indicesMetroMapper);
                final TableInfo _existingMetroMapper = TableInfo.read(_db, "metroMapper");
                if (!_infoMetroMapper.equals(_existingMetroMapper)) {
                    return new RoomOpenHelper.ValidationResult(false, "metroMapper(cl.solrotec.isci.transportinspector.database.room.models.MetroMapperData).\n"
                            + " Expected:\n" + _infoMetroMapper + "\n"
                            + " Found:\n" + _existingMetroMapper);
                }
                // Positions follow the key order, not the column order: measureStationIds is 1,
                // antennaId 2 and carrier 3, matching PRIMARY KEY(`measureStationIds`,
                // `antennaId`, `carrier`).
                final HashMap<String, TableInfo.Column> _columnsMetroPrediction = new HashMap<String, TableInfo.Column>(3);
                _columnsMetroPrediction.put("antennaId", new TableInfo.Column("antennaId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroPrediction.put("measureStationIds", new TableInfo.Column("measureStationIds", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMetroPrediction.put("carrier", new TableInfo.Column("carrier", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMetroPrediction = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMetroPrediction = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMetroPrediction = new TableInfo("metroPrediction", _columnsMetroPrediction, _foreignKeysMetroPrediction, _indicesMetroPrediction);
                final TableInfo _existingMetroPrediction = TableInfo.read(_db, "metroPrediction");
                if (!_infoMetroPrediction.equals(_existingMetroPrediction)) {
                    return new RoomOpenHelper.ValidationResult(false, "metroPrediction(cl.solrotec.isci.transportinspector.database.room.models.MetroPredictionData).\n"
                            + " Expected:\n" + _infoMetroPrediction + "\n"
                            + " Found:\n" + _existingMetroPrediction);
                }
                // Reached only when all nine tables matched, so no message is given.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "484bb6f523dea816fd39210873ffd678", "59a0647952ea669802da6095602ca82c");
        // Builds the configuration for the SQLite helper with the database name from config and
        // the RoomOpenHelper above as its callback, so open events pass through the delegate.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the Room builder configuration, so the kind of helper used
        // depends on how the database was built.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * The tracker watches the nine tables passed to it. Its names must match those in
     * createAllTables, or writes to a mismatched table will not notify observers.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Empty because no table here has FTS shadow tables that need mapping to a parent table.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // Empty because the database defines no views whose base tables would need tracking.
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Passing this database gives the tracker access to the connection that onOpen stores
        // later.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stop","grid","configuration","route","shape","farepoint","metroSchedule","metroMapper","metroPrediction");
    }

    /**
     * Returns the single KeyDao for this database, backed by ConfigurationDaoImpl.
     */
    @Override
    public KeyDao keyDao() {
        // Fast path: once the field is set, callers get the instance without taking the lock.
        if (keyDao != null) {
            return keyDao;
        } else {
            // The lock is taken on this database object, the same monitor used by every other DAO
            // accessor here, so first-time creation of different DAOs is serialized.
            synchronized(this) {
                // Checked again inside the lock because another thread may have created the DAO
                // between the first check and taking the lock. Without this check, two instances
                // could be made.
                if(keyDao == null) {
                    keyDao = new ConfigurationDaoImpl(this);
                }
                // Returns from inside the lock so that the value read is the one this thread or
                // the racing thread stored.
                return keyDao;
            }
        }
    }

    /**
     * Same lazy pattern as keyDao, backed by FarePointDaoImpl.
     */
    @Override
    public FarepointDao farepointDao() {
        if (farepointDao != null) {
            return farepointDao;
        } else {
            synchronized(this) {
                if(farepointDao == null) {
                    farepointDao = new FarePointDaoImpl(this);
                }
                return farepointDao;
            }
        }
    }

    /**
     * Same lazy pattern, with GridDaoImpl serving GridElementDao.
     */
    @Override
    public GridElementDao gridElementDao() {
        if (gridElementDao != null) {
            return gridElementDao;
        } else {
            synchronized(this) {
                if(gridElementDao == null) {
                    gridElementDao = new GridDaoImpl(this);
                }
                return gridElementDao;
            }
        }
    }

    /**
     * Same lazy pattern, backed by MetroMapperDaoImpl.
     */
    @Override
    public MetroMapperDao metroMapperDao() {
        if (metroMapperDao != null) {
            return metroMapperDao;
        } else {
            synchronized(this) {
                if(metroMapperDao == null) {
                    metroMapperDao = new MetroMapperDaoImpl(this);
                }
                return metroMapperDao;
            }
        }
    }

    /**
     * Same lazy pattern, with MetroPredictionDaoImpl serving MetroPredictorDao.
     */
    @Override
    public MetroPredictorDao metroPredictorDao() {
        if (metroPredictorDao != null) {
            return metroPredictorDao;
        } else {
            synchronized(this) {
                if(metroPredictorDao == null) {
                    metroPredictorDao = new MetroPredictionDaoImpl(this);
                }
                return metroPredictorDao;
            }
        }
    }

    /**
     * Same lazy pattern, backed by MetroScheduleDaoImpl.
     */
    @Override
    public MetroScheduleDao metroScheduleDao() {
        if (metroScheduleDao != null) {
            return metroScheduleDao;
        } else {
            synchronized(this) {
                if(metroScheduleDao == null) {
                    metroScheduleDao = new MetroScheduleDaoImpl(this);
                }
                return metroScheduleDao;
            }
        }
    }

    /**
     * Same lazy pattern, backed by RouteDaoImpl.
     */
    @Override
    public RouteDao routeDao() {
        if (routeDao != null) {
            return routeDao;
        } else {
            synchronized(this) {
                if(routeDao == null) {
                    routeDao = new RouteDaoImpl(this);
                }
                return routeDao;
            }
        }
    }

    /**
     * Same lazy pattern, backed by ShapeDaoImpl.
     */
    @Override
    public ShapeDao shapeDao() {
        if (shapeDao != null) {
            return shapeDao;
        } else {
            synchronized(this) {
                if(shapeDao == null) {
                    shapeDao = new ShapeDaoImpl(this);
                }
                return shapeDao;
            }
        }
    }

    /**
     * Same lazy pattern, with StopDaoImpl serving BusStopDao.
     */
    @Override
    public BusStopDao busStopDao() {
        if (busStopDao != null) {
            return busStopDao;
        } else {
            synchronized(this) {
                if(busStopDao == null) {
                    busStopDao = new StopDaoImpl(this);
                }
                return busStopDao;
            }
        }
    }
}
