/*
 * Saves and loads route shape points in the shape table, where each row holds an id, a latitude, a
 * longitude and a seq position. insertAll and deleteAll change the table between database.c() and
 * database.e(), with database.k() reached only when the work before it completes without throwing.
 * getByRouteId returns, as a Single, every point with one id, ordered by ascending seq. The query
 * runs on subscription, using the id bound when the method was called.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import cl.solrotec.isci.transportinspector.database.room.model.Shape;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ShapeDaoImpl implements ShapeDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<Shape> insertionAdapter;

    private final SharedSQLiteStatement deleteAdapter;

    public ShapeDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Shape>(database) {
            @Override
            public String c() {
                // OR REPLACE makes a row with an existing key replace the stored row. Other
                // constraint failures throw; insertAll then skips database.k() but still reaches
                // database.e() in its finally.
                return "INSERT OR REPLACE INTO `shape` (`id`,`latitude`,`longitude`,`seq`) VALUES (?,?,?,?)";
            }

            // latitude and longitude are bound as doubles and seq as a long, none of them with a
            // null branch. Only id can be stored as NULL.
            @Override
            public void bind(SupportSQLiteStatement statement, Shape entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getId());
                }
                statement.bindDouble(2, entity.getLatitude());
                statement.bindDouble(3, entity.getLongitude());
                statement.bindLong(4, entity.getSeq());
            }
        };
        // Removes every shape point for all ids at once.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String c() {
                return "DELETE FROM shape";
            }
        };
    }

    @Override
    public void insertAll(List<Shape> shapes) {
        // b() and c() come before the try, so a failure in either leaves no points written and
        // skips database.e().
        database.b();
        database.c();
        try {
            insertionAdapter.a(shapes);
            database.k();
        } finally {
            database.e();
        }
    }

    @Override
    public void deleteAll() {
        database.b();
        // Obtained before the try, and handed back with release in the finally even if the delete
        // throws.
        SupportSQLiteStatement stmt = deleteAdapter.a();
        database.c();
        try {
            stmt.executeUpdateDelete();
            database.k();
        } finally {
            database.e();
            deleteAdapter.release(stmt);
        }
    }

    @Override
    public Single<List<Shape>> getByRouteId(String id) {
        // Exact = match: "%" is compared as plain text here, not as a pattern. ORDER BY seq ASC
        // returns points with seq 0, 1, 2 in that order whatever their insert order. A null id
        // binds NULL and matches no row, so the list is empty.
        final String _sql = "SELECT * FROM shape WHERE id = ? ORDER BY seq ASC";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        return RxRoom.createSingle(new Callable<List<Shape>>() {
            // Runs only when the garbage collector reclaims this Callable, so the bound statement
            // survives repeated subscriptions.
            @Override
            protected void finalize() {
                statement.d();
            }

            @Override
            public List<Shape> call() {
                final Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
                    final int _cursorIndexOfLatitude = CursorUtil.a(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.a(_cursor, "longitude");
                    final int _cursorIndexOfSeq = CursorUtil.a(_cursor, "seq");
                    // Presized to the row count. An id with no points gives an empty list.
                    final List<Shape> _result = new ArrayList<Shape>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Shape _item;
                        final String _item_id;
                        _item_id = _cursor.getString(_cursorIndexOfId);
                        final double _item_latitude;
                        _item_latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        final double _item_longitude;
                        _item_longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        final int _item_seq;
                        _item_seq = _cursor.getInt(_cursorIndexOfSeq);
                        // The latitude and longitude are read back as doubles, the same type used
                        // in bind, so no precision is lost between insert and read.
                        _item = new Shape(_item_id,_item_latitude,_item_longitude,_item_seq);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }
}
