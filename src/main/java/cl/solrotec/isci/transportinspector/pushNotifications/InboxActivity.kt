/*
 * Shows the stored push notifications as a swipeable list and keeps the system tray in step with
 * it. While started, the activity follows NotificationStore's stream, hides ids held in
 * deletedIds, sorts the rest and hands them to NotificationsAdapter, while updateListState
 * switches the empty and full views and sets the unread count. A left swipe removes an item at
 * once but only records its id. The store deletion happens when that item's snackbar is dismissed
 * without undo, or, for each id still pending, in onStop or onDestroy. Tapping an item opens
 * MessageDetailActivity and marks it read, and an OK result drops the returned position from the
 * local list.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.NotificationsAdapter
import cl.solrotec.isci.transportinspector.splashScreen.SplashScreenActivity
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class InboxActivity : BaseTitleActivity(), SwipeCallback.SwipeListener, NotificationsAdapter.NotificationActionListener {

    // Handle the result of the detail screen: removes the notification at the returned position
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra yields -1, and getOrNull(-1) is null, so the early return below
            // covers both a missing and an out-of-range position; requestCode is not checked, so
            // any OK result is handled this way.
            val position = data?.getIntExtra("position", -1)
            position?.let {
                // Notifications could change, use the current list.
                if (notifications.getOrNull(it) == null) return
                // Only the local list and the adapter change here; the store is not asked to
                // delete, so a later emission from the stream replaces the list with the store's
                // contents.
                notifications.removeAt(it)
                adapter?.notifications = notifications
                updateListState(notifications)
            }
        }
    }

    private var messageCountView: TextView? = null
    private var adapter: NotificationsAdapter? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var disposable: Disposable? = null
    /**
     * The list the adapter shows, already filtered and sorted; it is replaced rather than edited
     * on each stream emission, swipe and undo.
     */
    private var notifications: MutableList<PushNotification> = mutableListOf()

    // Keep track of all deleted ids
    private var deletedIds: MutableSet<Int> = ArraySet()

    /**
     * Orders by notificationId from highest to lowest by swapping the arguments to compareValues,
     * e.g. ids 3, 7, 5 sort as 7, 5, 3.
     */
    internal class NotificationDateComparator : Comparator<PushNotification> {
        override fun compare(a: PushNotification, b: PushNotification): Int {
            return compareValues(b.notificationId, a.notificationId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unless the application reports tracking as suppressed, the inbox is not built: the
        // splash screen opens instead and this activity finishes before any view below is set up.
        if (!TranSappApplication.isTrackingSuppressed()) {
            val splashScreenIntent = Intent(this, SplashScreenActivity::class.java)
            splashScreenIntent.putExtra("key", "key")
            startActivity(splashScreenIntent)
            finish()
            return
        }

        setContentView(R.layout.activity_inbox)
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        messageCountView = findViewById(R.id.messages)
        val listView = findViewById<RecyclerView>(R.id.list_view)
        listView.layoutManager = LinearLayoutManager(this)
        listView.itemAnimator = DefaultItemAnimator()
        // The adapter starts with the empty list; real content arrives from the subscription in
        // onStart.
        adapter = NotificationsAdapter(notifications, this)
        listView.adapter = adapter


        // No drag directions and left swipes only; the callback reports each swipe to
        // onItemSwiped.
        val swipeCallback = SwipeCallback(0, ItemTouchHelper.LEFT, this)
        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(listView)
    }

    override fun getTitleText(): String = "Bandeja de Entrada"

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    // Clean up and avoid memory leaks
    override fun onDestroy() {
        // Confirm the deletions
        for (id in deletedIds) {
            // Any swiped id whose snackbar has not yet been dismissed is deleted from the store
            // here, the same as in onStop.
            NotificationStore.instance.deleteNotification(id)
        }
        deletedIds.clear() // Ids are deleted, clean the list
        adapter?.detachListener()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The stream replays its latest list on subscribe, so each start gets the current contents
        // at once; the subscription lasts until onStop disposes it.
        disposable = NotificationStore.instance.notificationsStream
                .observeOn(AndroidSchedulers.mainThread()).subscribe { notifications ->
                    // Messages swiped away and still waiting for their snackbar stay hidden.
                    val shown = notifications.filter { it.id !in deletedIds }
                    // Update empty/full state
                    updateListState(shown)
                    // filter, sortedWith and toMutableList each build a new list, so later swipe
                    // edits never touch the list the store emitted.
                    this.notifications = shown.sortedWith(NotificationDateComparator()).toMutableList()
                    adapter?.notifications = this.notifications
                    // Clear the notifications bar
                    val notificationManager = NotificationManagerCompat.from(applicationContext)
                    // Clears tray entry 0 and then each notification's own notificationId; the
                    // loop uses the unfiltered lambda parameter, so the tray entries of pending
                    // deletions are cleared too.
                    notificationManager.cancel(0)
                    for (obj in notifications) {
                        notificationManager.cancel(obj.notificationId)
                    }
                }
    }

    override fun onStop() {
        // Disposing first means the store emissions caused by the deletions below no longer reach
        // this activity.
        disposable?.dispose()
        // Confirm the deletions
        for (id in deletedIds) {
            NotificationStore.instance.deleteNotification(id)
        }
        deletedIds.clear() // Ids are deleted, clean the list
        super.onStop()
    }

    /**
     * Derives all header state from the given list: the full view shows when it is non-empty, the
     * empty view otherwise, and the plural text counts items with isRead false, e.g. three items
     * with one read give 2.
     */
    private fun updateListState(notifications: List<PushNotification>) {
        val isEmpty = notifications.isEmpty()
        val inboxFullView = findViewById<View>(R.id.inbox_full)
        inboxFullView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        val inboxEmptyView = findViewById<View>(R.id.inbox_empty)
        inboxEmptyView.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE
        var unreadMessageCount = 0
        for (notification in notifications) {
            unreadMessageCount += if (!notification.isRead) 1 else 0
        }
        messageCountView?.text = getMessageCountText(unreadMessageCount)
    }

    private fun addDeletedId(id: Int) {
        deletedIds.add(id)
        // By now notifications already lacks the swiped item, so the count and the empty state
        // reflect the removal.
        updateListState(notifications)
    }

    override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if(viewHolder is NotificationsAdapter.NotificationViewHolder){
            // Get the removed item and its position
            val notificationToDelete = notifications[viewHolder.getAdapterPosition()]
            val deletedIndex = viewHolder.getAdapterPosition()

            adapter?.removeNotification(viewHolder.getAdapterPosition())
            // Takes the adapter's list back so this field and the adapter hold the same items
            // after the removal.
            notifications = adapter?.notifications ?: ArrayList()
            addDeletedId(notificationToDelete.id)
            // Show the snackbar
            val snackbar = Snackbar
                .make(coordinatorLayout!!, resources.getString(R.string.message_deleted), Snackbar.LENGTH_LONG)
            // Add undo option
            snackbar.setAction(resources.getString(R.string.message_undo)) { // undo is selected, restore the deleted item
                // Undo rebuilds deletedIds without this id, which makes the dismiss callback below
                // skip the store deletion.
                val newList: MutableSet<Int> = ArraySet()
                for (id in deletedIds) {
                    if (id != notificationToDelete.id) {
                        newList.add(id)
                    }
                }
                deletedIds = newList
                // The notification reappears at the index it had before the swipe.
                adapter?.insertNotification(notificationToDelete, deletedIndex)
                notifications = adapter?.notifications ?: ArrayList()
                updateListState(notifications)
            }
            snackbar.setActionTextColor(ContextCompat.getColor(TranSappApplication.getAppContext(), R.color.delete_bg))
            snackbar.addCallback(object : Snackbar.Callback() {
                // Runs on every dismissal, including the one caused by pressing undo. By then the
                // id has already been dropped from deletedIds, so nothing is deleted. Other
                // pending ids are left to their own snackbars.
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    // Confirm the deletion
                    if (deletedIds.remove(notificationToDelete.id)) {
                        // If onStop has already committed and cleared this id, remove returns
                        // false, so the store is not asked to delete it a second time.
                        NotificationStore.instance.deleteNotification(notificationToDelete.id)
                    }
                }
            })

            // Show the snackbar
            snackbar.show()
        }
    }

    private fun getMessageCountText(count: Int): String {
        // getQuantityString picks the plural form from count and also passes count as the format
        // argument.
        return resources.getQuantityString(R.plurals.numberOfMessages, count, count)
    }

    override fun onAction(notification: PushNotification, position: Int) {
        // The click behavior
        val i = Intent(this, MessageDetailActivity::class.java)
        i.putExtra("notification", notification)
        i.putExtra("position", position) // Pass the position of the selected item
        // Request code 1 plus the position extra lets onActivityResult find the item again when
        // the detail screen returns OK.
        startActivityForResult(i, 1)
        // The read flag is persisted through the store, which then emits the updated list to the
        // subscription.
        NotificationStore.instance.setNotificationRead(notification.id, true)
    }
}
