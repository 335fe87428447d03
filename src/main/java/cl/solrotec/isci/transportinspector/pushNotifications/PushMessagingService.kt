/*
 * Turns each data message into an inbox row and a system notification. Missing payload fields
 * become empty strings or type 0, longMessage falls back to message, and sentDate falls back to
 * the receipt time. The id the store returns serves as both the notification id and the
 * PendingIntent request code, so each row gets its own notification and tap target.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives pushed messages: each is kept in the inbox and shown as a notification that opens it.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"] ?: ""
        val message = data["message"] ?: ""
        // The receipt time uses the pattern MessageDateFormatter parses, so the inbox can show it
        // as a day and month.
        val received = SimpleDateFormat(MessageDateFormatter.STORED_FORMAT, Locale.US).format(Date())
        // A type that is absent or not an integer is stored as 0.
        val id = NotificationStore.instance.addNotification(data["type"]?.toIntOrNull() ?: 0, title, data["sender"] ?: "",
            message, data["longMessage"] ?: message, received, data["sentDate"] ?: received)

        // A service is not an activity, so starting InboxActivity from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        val open = Intent(this, InboxActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(this, TranSappApplication.pushChannelId)
            .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, id.toInt(), open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // A repeated id replaces the earlier notification; distinct row ids each stay visible.
        NotificationManagerCompat.from(this).notify(id.toInt(), notification)
    }
}
