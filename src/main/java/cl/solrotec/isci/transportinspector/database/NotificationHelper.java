/*
 * Persists push notifications in the notifications table and reads them back as PushNotification
 * objects. insertNotification stores every field as text, including the type and the seen flag,
 * and getNotifications parses them back with Integer.valueOf and Boolean.valueOf, so both must
 * keep the same encoding. setSeen writes the flag in that same "true"/"false" form, and
 * deleteNotification and setSeen find rows by the _id that getNotifications returns.
 */
package cl.solrotec.isci.transportinspector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper;
import cl.solrotec.isci.transportinspector.pushNotifications.PushNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper extends AppSqliteHelper {

    public NotificationHelper(Context context) {
        super(context);
    }

    public long insertNotification(int type,String title,String  sender,String message, String longMessage, String receivedDate, String date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", String.valueOf(type));
        contentValues.put("message", message);
        contentValues.put("long_message",longMessage);
        contentValues.put("date", receivedDate);
        // New notifications start unseen; the flag is stored as the text "false" so that
        // Boolean.valueOf can read it back.
        contentValues.put("seen", String.valueOf(false));
        contentValues.put("title",title);
        contentValues.put("sender",sender);
        contentValues.put("sent_date",date);

        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return getWritableDatabase().insert("notifications", null, contentValues);
    }

    public void deleteNotification(int id) {
        // Records an analytics debug event before the row is deleted, even if no row has that id.
        TranSappApplication.logDebug(new AnalyticsEvents().deleteNotificationEvent());

        String query = "DELETE FROM notifications WHERE _id = ?";
        getWritableDatabase().execSQL(query, new String[]{String.valueOf(id)});
    }

    public List<PushNotification> getNotifications() {
        // Sorted by _id descending, so rows with the highest id come first in the returned list.
        String query = "SELECT * FROM notifications ORDER BY _id DESC";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        List<PushNotification> notifications = new ArrayList<>();

        while (cursor.moveToNext()) {
            // Columns by position: 0 id, 1 type, 2 message, 3 long message, 4 received date, 5
            // seen, 6 title, 7 sender, 8 sent date. Integer.valueOf throws on non-numeric text,
            // and Boolean.valueOf gives false for anything other than "true" in any letter case.
            int id = Integer.valueOf(cursor.getString(0));
            int type = Integer.valueOf(cursor.getString(1));
            String message = cursor.getString(2);
            String longMessage = cursor.getString(3);
            boolean seen = Boolean.valueOf(cursor.getString(5));
            String date = cursor.getString(4);
            String title= cursor.getString(6);
            String sender= cursor.getString(7);
            String sentDate= cursor.getString(8);

            // The arguments follow the PushNotification constructor, where title and sender come
            // before longMessage and message, unlike the column order.
            notifications.add(new PushNotification(id, type, title,sender,longMessage,message, date, seen,sentDate));
        }
        cursor.close();

        return notifications;
    }

    public void setSeen(int id, boolean seen) {
        // String.valueOf(seen) yields "true" or "false", the same text that insertNotification
        // stores and getNotifications parses.
        String query = "UPDATE notifications SET seen = '" + String.valueOf(seen) + "' WHERE _id = " + String.valueOf(id);
        getWritableDatabase().execSQL(query);
    }
}
