package cl.solrotec.isci.transportinspector.pushNotifications

import java.io.Serializable

/**
 * One message of the inbox, as NotificationHelper keeps it; the id is the row id.
 */
class PushNotification(
    val id: Int,
    val type: Int,
    val title: String,
    val sender: String,
    val longMessage: String,
    val message: String,
    val date: String,
    var isRead: Boolean,
    val sentDate: String
) : Serializable {

    /**
     * notificationId is another name for id, and subtitle is another name for message.
     */
    val notificationId: Int
        get() = id

    val subtitle: String
        get() = message

    val iconResource: Int
        get() = android.R.drawable.ic_dialog_email
}
