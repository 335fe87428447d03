/*
 * Stores and reads metro station schedule rows in the metroSchedule table, using the RoomDatabase
 * passed to the constructor. insertAll writes a whole list between database.c() and database.e(),
 * and calls database.k() only after every row has been handed to the insertion adapter. deleteAll
 * empties the table, and getAll returns every row as a Single whose query runs when the Single is
 * subscribed. The insert SQL, bind, the column lookups in getAll and the MetroSchedule constructor
 * call all use one fifteen-column order, so a new column has to be added in all four places.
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

import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MetroScheduleDaoImpl implements MetroScheduleDao {
    /**
     * Shared by insertAll, deleteAll and the getAll callable. The callable reads it when the
     * Single runs, not when getAll is called.
     */
    private final RoomDatabase database;

    /**
     * Built once in the constructor. Its SQL text from c() and its bind method must list the
     * columns in the same order.
     */
    private final EntityInsertionAdapter<MetroSchedule> insertionAdapter;

    /**
     * Holds the fixed DELETE text. deleteAll borrows a statement from it and hands that statement
     * back with release.
     */
    private final SharedSQLiteStatement deleteAdapter;

    public MetroScheduleDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<MetroSchedule>(database) {
            @Override
            public String c() {
                // OR REPLACE makes a row with an existing key replace the stored row. Other
                // constraint failures throw out of the insert. The
                // surrounding try in insertAll then skips database.k() and still reaches
                // database.e().
                return "INSERT OR REPLACE INTO `metroSchedule` (`code`,`name`,`line`,`days`,`stationOpen`,`ticketOfficeOpen`,`ticketOfficeClose`,`stationClose`,`destination1`,`firstTrainD1`,`lastTrainD1`,`destination2`,`firstTrainD2`,`lastTrainD2`,`express`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills the fifteen ? slots from 1 upward, in the order of the column list in c().
            // Each String getter that returns null is bound with bindNull, so no null reaches
            // bindString. express has no null branch and is passed to bindLong as a long, so a
            // value of 1 binds 1.
            @Override
            public void bind(SupportSQLiteStatement statement, MetroSchedule entity) {
                if (entity.getCode() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getCode());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getLine() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getLine());
                }
                if (entity.getDays() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getDays());
                }
                if (entity.getStationOpen() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getStationOpen());
                }
                if (entity.getTicketOfficeOpen() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getTicketOfficeOpen());
                }
                if (entity.getTicketOfficeClose() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getTicketOfficeClose());
                }
                if (entity.getStationClose() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getStationClose());
                }
                if (entity.getDestination1() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getDestination1());
                }
                if (entity.getFirstTrainD1() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getFirstTrainD1());
                }
                if (entity.getLastTrainD1() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getLastTrainD1());
                }
                if (entity.getDestination2() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getDestination2());
                }
                if (entity.getFirstTrainD2() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getFirstTrainD2());
                }
                if (entity.getLastTrainD2() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getLastTrainD2());
                }
                statement.bindLong(15, entity.getExpress());
            }
        };
        // The DELETE has no WHERE clause, so running it removes every schedule row; running it on
        // an empty table deletes nothing and is not an error.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String c() {
                return "DELETE FROM metroSchedule";
            }
        };
    }

    @Override
    public void insertAll(List<MetroSchedule> schedules) {
        // database.b() and database.c() run before the try, so if either throws, neither the
        // insert nor database.e() runs.
        database.b();
        database.c();
        try {
            insertionAdapter.a(schedules);
            database.k();
        } finally {
            database.e();
        }
    }

    @Override
    public void deleteAll() {
        database.b();
        // The statement is obtained before database.c() and outside the try, so a failure here
        // leaves nothing to release. Once it is obtained, the finally returns it with release
        // after database.e(), even when the delete throws.
        SupportSQLiteStatement stmt = deleteAdapter.a();
        database.c();
        try {
            // The row count that executeUpdateDelete returns is discarded, so the caller cannot
            // tell how many rows were removed.
            stmt.executeUpdateDelete();
            database.k();
        } finally {
            database.e();
            deleteAdapter.release(stmt);
        }
    }

    @Override
    public Single<List<MetroSchedule>> getAll() {
        // Acquired with 0 bind arguments because the SQL has no ? placeholder. It is acquired when
        // getAll is called, not when the Single is subscribed.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM metroSchedule", 0);
        return RxRoom.createSingle(new Callable<List<MetroSchedule>>() {
            @Override
            public List<MetroSchedule> call() {
                // Runs on every subscription. The cursor is closed in the finally whether mapping
                // the rows succeeds or throws.
                Cursor _cursor = DBUtil.query(database, statement, false, null);
                try {
                    // Each position comes from the column name given here and is found once,
                    // before the row loop; every row then reads by these ints.
                    int _cursorIndexOfCode = CursorUtil.a(_cursor, "code");
                    int _cursorIndexOfName = CursorUtil.a(_cursor, "name");
                    int _cursorIndexOfLine = CursorUtil.a(_cursor, "line");
                    int _cursorIndexOfDays = CursorUtil.a(_cursor, "days");
                    int _cursorIndexOfStationOpen = CursorUtil.a(_cursor, "stationOpen");
                    int _cursorIndexOfTicketOfficeOpen = CursorUtil.a(_cursor, "ticketOfficeOpen");
                    int _cursorIndexOfTicketOfficeClose = CursorUtil.a(_cursor, "ticketOfficeClose");
                    int _cursorIndexOfStationClose = CursorUtil.a(_cursor, "stationClose");
                    int _cursorIndexOfDestination1 = CursorUtil.a(_cursor, "destination1");
                    int _cursorIndexOfFirstTrainD1 = CursorUtil.a(_cursor, "firstTrainD1");
                    int _cursorIndexOfLastTrainD1 = CursorUtil.a(_cursor, "lastTrainD1");
                    int _cursorIndexOfDestination2 = CursorUtil.a(_cursor, "destination2");
                    int _cursorIndexOfFirstTrainD2 = CursorUtil.a(_cursor, "firstTrainD2");
                    int _cursorIndexOfLastTrainD2 = CursorUtil.a(_cursor, "lastTrainD2");
                    int _cursorIndexOfExpress = CursorUtil.a(_cursor, "express");
                    // Presized to the row count so the list is not regrown. With no rows the loop
                    // body never runs and an empty list is returned.
                    final List<MetroSchedule> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MetroSchedule _item;
                        final String _item_code;
                        _item_code = _cursor.getString(_cursorIndexOfCode);
                        final String _item_name;
                        _item_name = _cursor.getString(_cursorIndexOfName);
                        final String _item_line;
                        _item_line = _cursor.getString(_cursorIndexOfLine);
                        final String _item_days;
                        _item_days = _cursor.getString(_cursorIndexOfDays);
                        final String _item_stationOpen;
                        _item_stationOpen = _cursor.getString(_cursorIndexOfStationOpen);
                        final String _item_ticketOfficeOpen;
                        _item_ticketOfficeOpen = _cursor.getString(_cursorIndexOfTicketOfficeOpen);
                        final String _item_ticketOfficeClose;
                        _item_ticketOfficeClose = _cursor.getString(_cursorIndexOfTicketOfficeClose);
                        final String _item_stationClose;
                        _item_stationClose = _cursor.getString(_cursorIndexOfStationClose);
                        final String _item_destination1;
                        _item_destination1 = _cursor.getString(_cursorIndexOfDestination1);
                        final String _item_firstTrainD1;
                        _item_firstTrainD1 = _cursor.getString(_cursorIndexOfFirstTrainD1);
                        final String _item_lastTrainD1;
                        _item_lastTrainD1 = _cursor.getString(_cursorIndexOfLastTrainD1);
                        final String _item_destination2;
                        _item_destination2 = _cursor.getString(_cursorIndexOfDestination2);
                        final String _item_firstTrainD2;
                        _item_firstTrainD2 = _cursor.getString(_cursorIndexOfFirstTrainD2);
                        final String _item_lastTrainD2;
                        _item_lastTrainD2 = _cursor.getString(_cursorIndexOfLastTrainD2);
                        final int _item_express;
                        _item_express = _cursor.getInt(_cursorIndexOfExpress);
                        // The arguments follow the same fifteen-column order as the insert, with
                        // express last as an int.
                        _item = new MetroSchedule(_item_code,_item_name,_item_line,_item_days,_item_stationOpen,_item_ticketOfficeOpen,_item_ticketOfficeClose,_item_stationClose,_item_destination1,_item_firstTrainD1,_item_lastTrainD1,_item_destination2,_item_firstTrainD2,_item_lastTrainD2,_item_express);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // finalize runs only when the garbage collector reclaims this Callable, so
            // statement.d() is not called after each call(). The bound statement therefore stays
            // in place for repeated subscriptions of the same Single.
            @Override
            protected void finalize() {
                statement.d();
            }
        });
    }
}
