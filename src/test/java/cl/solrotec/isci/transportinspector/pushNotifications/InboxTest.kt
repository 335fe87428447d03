/*
 * Drives the push-message inbox under Robolectric. A service start with title, message and sender
 * extras posts a notification, and InboxActivity then lists that message. Tapping the row marks
 * the message read, and a swipe deletes it with a snackbar undo. The second test swipes two
 * messages in a row, undoes only the latest swipe, and opens a fresh inbox to see which deletion
 * was kept. Before building the activity, each test calls TranSappApplication.suppressTracking.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.NotificationsAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    @Test
    fun receivedMessageIsListedReadDeletedAndRestored() {
        val app = RuntimeEnvironment.getApplication()
        val push = Intent(app, PushMessagingService::class.java)
            .putExtra("title", "Desvío").putExtra("message", "Línea 101 desviada").putExtra("sender", "Operador")
        // startCommand(0, 1) passes flags 0 and start id 1, so the service handles the intent
        // once, and exactly one notification must follow.
        Robolectric.buildService(PushMessagingService::class.java, push).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // MainActivity suppresses tracking when it runs; the inbox is opened from there.
        TranSappApplication.suppressTracking()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val list = inbox.findViewById<RecyclerView>(R.id.list_view)
        val count = inbox.findViewById<TextView>(R.id.messages)
        // Measuring with zero specs and laying out at 480 by 800 gives the RecyclerView a size.
        // Without it, findViewHolderForAdapterPosition returns null and the !! below throws.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        assertEquals(1, list.adapter!!.itemCount)
        // With one unread message the counter uses the singular form, and with zero it switches to
        // the plural checked after the click.
        assertEquals("1 mensaje sin leer", count.text.toString())

        // The click both starts MessageDetailActivity and marks the message read, which is why the
        // counter drops to 0.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Idling the main looper runs the work posted by the click before the started activity and
        // the counter are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MessageDetailActivity::class.java.name, shadowOf(inbox).nextStartedActivity.component!!.className)
        assertEquals("0 mensajes sin leer", count.text.toString())

        // The swipe goes straight to the activity's callback with direction LEFT, not through a
        // touch gesture. Removing the only message empties the list, so the empty view must show.
        inbox.onItemSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.inbox_empty).visibility)
        // Tapping the snackbar's action brings the message back: the count returns to 1 and the
        // empty view is hidden again.
        inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.GONE, inbox.findViewById<View>(R.id.inbox_empty).visibility)
    }

    @Test
    fun undoingTheSecondOfTwoDeletionsKeepsItsMessage() {
        val app = RuntimeEnvironment.getApplication()
        // Two pushes titled Uno and Dos store two messages before the inbox is opened.
        for (title in listOf("Uno", "Dos")) {
            val push = Intent(app, PushMessagingService::class.java)
                .putExtra("title", title).putExtra("message", "Aviso $title").putExtra("sender", "Operador")
            Robolectric.buildService(PushMessagingService::class.java, push).create().startCommand(0, 1)
        }
        TranSappApplication.suppressTracking()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val list = inbox.findViewById<RecyclerView>(R.id.list_view)
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        // ids keeps the adapter order before any swipe. Each swipe takes position 0, so the first
        // message swiped is ids[0] and the second is ids[1].
        val ids = (list.adapter as NotificationsAdapter).notifications.map { it.id }
        // The second swipe's snackbar dismisses the first one's, which confirms the first deletion.
        repeat(2) {
            // Harness.pump gets a condition that is always false, so it is not cut short and the
            // posted snackbar work runs between the two swipes.
            inbox.onItemSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT, 0)
            Harness.pump(1_000) { false }
        }
        // Only the latest snackbar is on screen, so this undo applies to the second deletion.
        inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // A second InboxActivity is checked, so the list reflects what was kept after the undo
        // rather than the first activity's adapter.
        val again = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first swiped message is gone.
        assertEquals(ids.drop(1), (again.findViewById<RecyclerView>(R.id.list_view).adapter as NotificationsAdapter).notifications.map { it.id })
    }
}
