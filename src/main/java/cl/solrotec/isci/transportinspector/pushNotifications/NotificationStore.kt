/*
 * Keeps the push notifications in memory, backed by a SQLite helper, and publishes the current
 * list through a BehaviorSubject, so each new subscriber gets the latest list at once. Every
 * change is written to the local source first and then emitted again as the whole list. One shared
 * instance lives in the companion object.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import cl.solrotec.isci.transportinspector.database.NotificationHelper
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class NotificationStore {

    private val localSource: NotificationHelper = AppSqliteHelper.getPreferencesInstance()
    private val notificationsSubject: BehaviorSubject<List<PushNotification>>
    private var notifications: ArrayList<PushNotification>

    init {
        notificationsSubject = BehaviorSubject.create()
        notifications = ArrayList()
        // Loads the stored rows into a mutable copy once, when the instance is created.
        notifications = ArrayList(localSource.getNotifications())
        notificationsSubject.onNext(this.notifications)
    }

    val notificationsStream: Observable<List<PushNotification>>
        get() = notificationsSubject

    fun addNotification(type: Int, title: String, sender: String, message: String, longMessage: String,
                        date: String, sentDate: String): Long {
        val id = localSource.insertNotification(type, title, sender, message, longMessage, date, sentDate)
        // The database id is narrowed to Int for the in-memory item, and each new item starts
        // unread.
        notifications.add(PushNotification(id.toInt(), type, title, sender, longMessage, message, date, false, sentDate))
        notificationsSubject.onNext(notifications)
        return id
    }

    fun setNotificationRead(id: Int, isSeen: Boolean) {
        for (notification in notifications) {
            if (notification.id == id) {
                // Only the first item with a matching id changes; the store write and the emission
                // happen even when no item matches.
                notification.isRead = isSeen
                break
            }
        }

        localSource.setSeen(id, isSeen)
        notificationsSubject.onNext(notifications)
    }

    fun deleteNotification(id: Int) {
        localSource.deleteNotification(id)
        // The list is replaced by a filtered copy rather than edited in place, dropping every item
        // with this id.
        notifications = ArrayList(notifications.filter { it.id != id })
        notificationsSubject.onNext(notifications)
    }

    companion object {
        val instance = NotificationStore()
    }

}
