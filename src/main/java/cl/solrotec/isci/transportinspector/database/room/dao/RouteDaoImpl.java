/*
 * Stores and queries transit route rows in the route table, and reads the stop table to match
 * routes to a stop. insertAll and deleteAll change the table between database.c() and
 * database.e(). Each of the four getters binds its arguments when called and returns a Single
 * whose callable runs the query on subscription and maps every row to a Route in the same way. The
 * sequence list is written as one string through Converters.listToString and read back through
 * Converters.stringToList, so those two must agree on a format for a sequence to round-trip.
 * getAll returns only rows whose mode is 1, while the other three getters apply no mode filter.
 */
package cl.solrotec.isci.transportinspector.database.room.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cl.solrotec.isci.transportinspector.database.room.Converters;
import cl.solrotec.isci.transportinspector.database.room.model.Route;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RouteDaoImpl implements RouteDao {
    /**
     * Shared by the insert and delete paths and by every query callable; the callables reach it
     * only when their Single runs.
     */
    private final RoomDatabase database;

    /**
     * Its c() column list and its bind method must keep the same eleven-column order.
     */
    private final EntityInsertionAdapter<Route> insertionAdapter;

    /**
     * Holds the fixed DELETE text that deleteAll borrows and then releases.
     */
    private final SharedSQLiteStatement deleteAdapter;

    public RouteDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Route>(database) {
            @Override
            public String c() {
                // OR REPLACE makes a row with an existing key replace the stored row. Other
                // constraint failures throw; insertAll then skips database.k() but still runs
                // database.e().
                return "INSERT OR REPLACE INTO `route` (`code`,`mode`,`direction`,`variant`,`day_type`,`shape_id`,`schedule`,`color`,`name`,`sequence`,`resource_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Binds the eleven ? slots from 1 upward in the order of c(). mode and resource_id are
            // bound with bindLong and have no null branch. Every String column, and the converted
            // sequence, is bound as NULL when it is null, so no null reaches bindString.
            @Override
            public void bind(SupportSQLiteStatement statement, Route entity) {
                if (entity.getCode() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getCode());
                }
                statement.bindLong(2, entity.getMode());
                if (entity.getDirection() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getDirection());
                }
                if (entity.getVariant() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getVariant());
                }
                if (entity.getDayType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getDayType());
                }
                if (entity.getShapeId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getShapeId());
                }
                if (entity.getSchedule() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getSchedule());
                }
                if (entity.getColor() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getColor());
                }
                if (entity.getName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getName());
                }
                // A List cannot be bound as one SQLite parameter, so it is turned into text first.
                // When the converter returns null, the column is stored as NULL.
                final String _tmp;
                _tmp = Converters.listToString(entity.getSequence());
                if (_tmp == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, _tmp);
                }
                statement.bindLong(11, entity.getResourceId());
            }
        };
        // No WHERE clause, so every route row is removed regardless of mode.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String c() {
                return "DELETE FROM route";
            }
        };
    }

    @Override
    public void insertAll(List<Route> routes) {
        // b() and c() run before the try: if either throws, no rows are written and database.e()
        // is not reached.
        database.b();
        database.c();
        try {
            insertionAdapter.a(routes);
            database.k();
        } finally {
            database.e();
        }
    }

    @Override
    public void deleteAll() {
        database.b();
        // Obtained outside the try; once obtained, the finally hands it back with release even if
        // the delete fails.
        SupportSQLiteStatement stmt = deleteAdapter.a();
        database.c();
        try {
            // The deleted-row count is ignored.
            stmt.executeUpdateDelete();
            database.k();
        } finally {
            database.e();
            deleteAdapter.release(stmt);
        }
    }

    @Override
    public Single<List<Route>> getAll() {
        // The two literals join to "SELECT * FROM route WHERE mode = 1". A route inserted with
        // mode 2 stays in the table but is not returned here.
        final String _sql = "SELECT * FROM route " + "WHERE mode = 1";
        // 0 bind arguments, because the filter value 1 is written into the SQL text.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<List<Route>>() {
            // finalize runs only when the garbage collector reclaims this Callable, not after each
            // call(), so the statement stays bound for repeated subscriptions.
            @Override
            protected void finalize() {
                statement.d();
            }

            @Override
            public List<Route> call() {
                // Runs on each subscription. The finally closes the cursor whether mapping
                // succeeds or throws.
                Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    // Positions are found once from these column names and reused for every row.
                    // The names day_type, shape_id and resource_id are the stored column names,
                    // not the Route getter names.
                    int _cursorIndexOfCode = CursorUtil.a(_cursor, "code");
                    int _cursorIndexOfMode = CursorUtil.a(_cursor, "mode");
                    int _cursorIndexOfDirection = CursorUtil.a(_cursor, "direction");
                    int _cursorIndexOfVariant = CursorUtil.a(_cursor, "variant");
                    int _cursorIndexOfDayType = CursorUtil.a(_cursor, "day_type");
                    int _cursorIndexOfShapeId = CursorUtil.a(_cursor, "shape_id");
                    int _cursorIndexOfSchedule = CursorUtil.a(_cursor, "schedule");
                    int _cursorIndexOfColor = CursorUtil.a(_cursor, "color");
                    int _cursorIndexOfName = CursorUtil.a(_cursor, "name");
                    int _cursorIndexOfSequence = CursorUtil.a(_cursor, "sequence");
                    int _cursorIndexOfResourceId = CursorUtil.a(_cursor, "resource_id");
                    // Presized to the row count. An empty result skips the loop and returns an
                    // empty list, not null.
                    final List<Route> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Route _item;
                        final String _item_code;
                        _item_code = _cursor.getString(_cursorIndexOfCode);
                        final int _item_mode;
                        _item_mode = _cursor.getInt(_cursorIndexOfMode);
                        final String _item_direction;
                        _item_direction = _cursor.getString(_cursorIndexOfDirection);
                        final String _item_variant;
                        _item_variant = _cursor.getString(_cursorIndexOfVariant);
                        final String _item_dayType;
                        _item_dayType = _cursor.getString(_cursorIndexOfDayType);
                        final String _item_shapeId;
                        _item_shapeId = _cursor.getString(_cursorIndexOfShapeId);
                        final String _item_schedule;
                        _item_schedule = _cursor.getString(_cursorIndexOfSchedule);
                        final String _item_color;
                        _item_color = _cursor.getString(_cursorIndexOfColor);
                        final String _item_name;
                        _item_name = _cursor.getString(_cursorIndexOfName);
                        final List<String> _item_sequence;
                        final String _tmp;
                        // sequence is the only column that is converted on read. The stored text
                        // goes through stringToList before it reaches the constructor.
                        _tmp = _cursor.getString(_cursorIndexOfSequence);
                        _item_sequence = Converters.stringToList(_tmp);
                        final int _item_resourceId;
                        _item_resourceId = _cursor.getInt(_cursorIndexOfResourceId);
                        // The arguments must follow Route's constructor order, which matches the
                        // insert column order.
                        _item = new Route(_item_code,_item_mode,_item_direction,_item_variant,_item_dayType,_item_shapeId,_item_schedule,_item_color,_item_name,_item_sequence,_item_resourceId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Single<List<Route>> getByRouteId(String id) {
        // LIKE makes id a pattern. Without % or _ it matches codes equal to id, and SQLite's
        // default LIKE ignores ASCII letter case, so "b01" also matches "B01". With "50%" it
        // matches every code that starts with 50. A null id binds NULL, and code LIKE NULL is
        // never true, so the list comes back empty.
        final String _sql = "SELECT * FROM route WHERE code LIKE ?";
        // One bind slot for the single ?. The value is bound now, so later changes to the caller's
        // string do not affect the query.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        return RxRoom.createSingle(new Callable<List<Route>>() {
            @Override
            protected void finalize() {
                statement.d();
            }

            @Override
            public List<Route> call() {
                // The query runs only when the Single is subscribed, using the id that was already
                // bound.
                final Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    final int _cursorIndexOfCode = CursorUtil.a(_cursor, "code");
                    final int _cursorIndexOfMode = CursorUtil.a(_cursor, "mode");
                    final int _cursorIndexOfDirection = CursorUtil.a(_cursor, "direction");
                    final int _cursorIndexOfVariant = CursorUtil.a(_cursor, "variant");
                    final int _cursorIndexOfDayType = CursorUtil.a(_cursor, "day_type");
                    final int _cursorIndexOfShapeId = CursorUtil.a(_cursor, "shape_id");
                    final int _cursorIndexOfSchedule = CursorUtil.a(_cursor, "schedule");
                    final int _cursorIndexOfColor = CursorUtil.a(_cursor, "color");
                    final int _cursorIndexOfName = CursorUtil.a(_cursor, "name");
                    final int _cursorIndexOfSequence = CursorUtil.a(_cursor, "sequence");
                    final int _cursorIndexOfResourceId = CursorUtil.a(_cursor, "resource_id");
                    // An id that matches no code yields an empty list rather than an error.
                    final List<Route> _result = new ArrayList<Route>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Route _item;
                        final String _item_code;
                        _item_code = _cursor.getString(_cursorIndexOfCode);
                        final int _item_mode;
                        _item_mode = _cursor.getInt(_cursorIndexOfMode);
                        final String _item_direction;
                        _item_direction = _cursor.getString(_cursorIndexOfDirection);
                        final String _item_variant;
                        _item_variant = _cursor.getString(_cursorIndexOfVariant);
                        final String _item_dayType;
                        _item_dayType = _cursor.getString(_cursorIndexOfDayType);
                        final String _item_shapeId;
                        _item_shapeId = _cursor.getString(_cursorIndexOfShapeId);
                        final String _item_schedule;
                        _item_schedule = _cursor.getString(_cursorIndexOfSchedule);
                        final String _item_color;
                        _item_color = _cursor.getString(_cursorIndexOfColor);
                        final String _item_name;
                        _item_name = _cursor.getString(_cursorIndexOfName);
                        final List<String> _item_sequence;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfSequence);
                        _item_sequence = Converters.stringToList(_tmp);
                        final int _item_resourceId;
                        _item_resourceId = _cursor.getInt(_cursorIndexOfResourceId);
                        _item = new Route(_item_code,_item_mode,_item_direction,_item_variant,_item_dayType,_item_shapeId,_item_schedule,_item_color,_item_name,_item_sequence,_item_resourceId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Single<List<Route>> getByStopId(String id) {
        // Pairs every route with the stop whose code equals id, and keeps a route when its code
        // appears anywhere inside that stop's services text. For example, with services "506,507",
        // routes coded "506" and "507" are both kept. An unknown stop code, or a null id (= NULL
        // is never true), gives an empty list. Only route columns are selected, so the mapping
        // below is the same as in the other getters.
        final String _sql = "SELECT R.* FROM route R, stop S WHERE S.code == ? AND (S.services LIKE '%' || R.code || '%')";
        // One bind slot, for the stop code. The route code in the LIKE comes from each joined row,
        // not from a parameter.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        return RxRoom.createSingle(new Callable<List<Route>>() {
            @Override
            protected void finalize() {
                statement.d();
            }

            @Override
            public List<Route> call() {
                // Each subscription runs the join again against the current route and stop rows.
                final Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    final int _cursorIndexOfCode = CursorUtil.a(_cursor, "code");
                    final int _cursorIndexOfMode = CursorUtil.a(_cursor, "mode");
                    final int _cursorIndexOfDirection = CursorUtil.a(_cursor, "direction");
                    final int _cursorIndexOfVariant = CursorUtil.a(_cursor, "variant");
                    final int _cursorIndexOfDayType = CursorUtil.a(_cursor, "day_type");
                    final int _cursorIndexOfShapeId = CursorUtil.a(_cursor, "shape_id");
                    final int _cursorIndexOfSchedule = CursorUtil.a(_cursor, "schedule");
                    final int _cursorIndexOfColor = CursorUtil.a(_cursor, "color");
                    final int _cursorIndexOfName = CursorUtil.a(_cursor, "name");
                    final int _cursorIndexOfSequence = CursorUtil.a(_cursor, "sequence");
                    final int _cursorIndexOfResourceId = CursorUtil.a(_cursor, "resource_id");
                    // The list holds one Route per joined row that passed the services test.
                    final List<Route> _result = new ArrayList<Route>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Route _item;
                        final String _item_code;
                        _item_code = _cursor.getString(_cursorIndexOfCode);
                        final int _item_mode;
                        _item_mode = _cursor.getInt(_cursorIndexOfMode);
                        final String _item_direction;
                        _item_direction = _cursor.getString(_cursorIndexOfDirection);
                        final String _item_variant;
                        _item_variant = _cursor.getString(_cursorIndexOfVariant);
                        final String _item_dayType;
                        _item_dayType = _cursor.getString(_cursorIndexOfDayType);
                        final String _item_shapeId;
                        _item_shapeId = _cursor.getString(_cursorIndexOfShapeId);
                        final String _item_schedule;
                        _item_schedule = _cursor.getString(_cursorIndexOfSchedule);
                        final String _item_color;
                        _item_color = _cursor.getString(_cursorIndexOfColor);
                        final String _item_name;
                        _item_name = _cursor.getString(_cursorIndexOfName);
                        final List<String> _item_sequence;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfSequence);
                        _item_sequence = Converters.stringToList(_tmp);
                        final int _item_resourceId;
                        _item_resourceId = _cursor.getInt(_cursorIndexOfResourceId);
                        _item = new Route(_item_code,_item_mode,_item_direction,_item_variant,_item_dayType,_item_shapeId,_item_schedule,_item_color,_item_name,_item_sequence,_item_resourceId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Single<List<Route>> getRoutesByIds(List<String> ids) {
        // The SQL is built per call because the IN list needs one ? per id. For ["A","B","C"] it
        // becomes SELECT * FROM route WHERE code IN (?,?,?) with three bind arguments.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM route WHERE code IN (");
        // A null list throws NullPointerException here, before any statement is acquired.
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The 0 + form adds no fixed arguments, so the argument count equals the list size.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // Bind indexes start at 1 and advance once per element, null elements included. A null is
        // bound as NULL and matches no code. Duplicate ids each get their own ?, but a matching
        // row is still returned only once.
        int _argIndex = 1;
        for (String _item : ids) {
            if (_item == null) {
                statement.bindNull(_argIndex);
            } else {
                statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        return RxRoom.createSingle(new Callable<List<Route>>() {
            @Override
            protected void finalize() {
                statement.d();
            }

            @Override
            public List<Route> call() {
                // The query runs on subscription with the ids bound when getRoutesByIds was
                // called.
                Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    int _cursorIndexOfCode = CursorUtil.a(_cursor, "code");
                    int _cursorIndexOfMode = CursorUtil.a(_cursor, "mode");
                    int _cursorIndexOfDirection = CursorUtil.a(_cursor, "direction");
                    int _cursorIndexOfVariant = CursorUtil.a(_cursor, "variant");
                    int _cursorIndexOfDayType = CursorUtil.a(_cursor, "day_type");
                    int _cursorIndexOfShapeId = CursorUtil.a(_cursor, "shape_id");
                    int _cursorIndexOfSchedule = CursorUtil.a(_cursor, "schedule");
                    int _cursorIndexOfColor = CursorUtil.a(_cursor, "color");
                    int _cursorIndexOfName = CursorUtil.a(_cursor, "name");
                    int _cursorIndexOfSequence = CursorUtil.a(_cursor, "sequence");
                    int _cursorIndexOfResourceId = CursorUtil.a(_cursor, "resource_id");
                    // Rows come back in the order SQLite returns them, which need not follow the
                    // order of ids.
                    List<Route> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        Route _item_1;
                        String _item_code;
                        _item_code = _cursor.getString(_cursorIndexOfCode);
                        int _item_mode;
                        _item_mode = _cursor.getInt(_cursorIndexOfMode);
                        String _item_direction;
                        _item_direction = _cursor.getString(_cursorIndexOfDirection);
                        String _item_variant;
                        _item_variant = _cursor.getString(_cursorIndexOfVariant);
                        String _item_dayType;
                        _item_dayType = _cursor.getString(_cursorIndexOfDayType);
                        String _item_shapeId;
                        _item_shapeId = _cursor.getString(_cursorIndexOfShapeId);
                        String _item_schedule;
                        _item_schedule = _cursor.getString(_cursorIndexOfSchedule);
                        String _item_color;
                        _item_color = _cursor.getString(_cursorIndexOfColor);
                        String _item_name;
                        _item_name = _cursor.getString(_cursorIndexOfName);
                        List<String> _item_sequence;
                        String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfSequence);
                        // The stored sequence text is turned back into a list through the
                        // converter that pairs with listToString in bind.
                        _item_sequence = Converters.stringToList(_tmp);
                        int _item_resourceId;
                        _item_resourceId = _cursor.getInt(_cursorIndexOfResourceId);
                        _item_1 = new Route(_item_code, _item_mode, _item_direction, _item_variant, _item_dayType, _item_shapeId, _item_schedule, _item_color, _item_name, _item_sequence, _item_resourceId);
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }
}
