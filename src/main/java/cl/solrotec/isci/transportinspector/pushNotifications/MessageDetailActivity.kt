/*
 * Fills the detail screen from the PushNotification passed under the "notification" extra. On
 * delete it removes that message from NotificationStore by its id, then returns RESULT_OK with the
 * "position" extra it was started with so the inbox can drop that row.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

/**
 * Shows one inbox message. Deleting it removes it from the store and hands its list position
 * back to the inbox.
 */
class MessageDetailActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        // The cast has no fallback, so starting this screen without a PushNotification under
        // "notification" throws here.
        val notification = intent.getSerializableExtra("notification") as PushNotification
        findViewById<TextView>(R.id.message_title).text = notification.title
        findViewById<TextView>(R.id.message_sender).text = notification.sender
        findViewById<TextView>(R.id.message_date).text = MessageDateFormatter().getMonthName(notification.date)
        findViewById<TextView>(R.id.message_body).text = notification.longMessage
        findViewById<TextView>(R.id.message_delete).setOnClickListener {
            NotificationStore.instance.deleteNotification(notification.id)
            // A missing "position" extra comes back as -1.
            setResult(Activity.RESULT_OK, Intent().putExtra("position", intent.getIntExtra("position", -1)))
            finish()
        }
    }

    override fun getTitleText(): String = "Mensaje"
}
