/*
 * Binds a list of alerts for one stop into RecyclerView rows and lets the user vote each alert up
 * or down once. The constructor and updateAlerts pair each alert with the integer at the same
 * index of alertData, and store an unread flag per external id that bind reads to pick text
 * colour, weight and the new badge. Each bind also reads the stored vote for the alert and busStop
 * through AlertPreferences. A click writes the vote there and reports it to the AlertListener. An
 * empty list still yields one row, shown in its empty state.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Alert
import cl.solrotec.isci.transportinspector.utils.HtmlTextFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

class AlertAdapter(private var alerts: ArrayList<Alert>, private var alertData: ArrayList<Int>, private val listener: AlertListener,
                   private val glide: RequestManager, private val busStop: Stop) : RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {


    // Alerts whose data value is 0 are highlighted as new
    private val answers = HashMap<String?, Boolean>()

    init {
        // alertData is read at the same index as alerts, so it must be at least as long; a shorter
        // list throws IndexOutOfBoundsException here.
        for (index in alerts.indices) {
            val alert = alerts[index]
            val value = alertData[index]
            answers[alert.externalId] = value == 0
        }
    }

    companion object {
        /**
         * The view type is chosen from whether the list is empty, not from the position.
         */
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_EMPTY = 2
    }

    inner class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Left public because onViewRecycled clears the Glide load on this view.
         */
        val alertImage = itemView.findViewById<ImageView>(R.id.alert_image)
        private val alertBody = itemView.findViewById<TextView>(R.id.alert_body)
        private val alertName = itemView.findViewById<TextView>(R.id.alert_name)
        private val alertQuestion = itemView.findViewById<TextView>(R.id.alert_question)
        private val thumbUp = itemView.findViewById<ImageView>(R.id.alert_thumb_up)
        private val thumbDown = itemView.findViewById<ImageView>(R.id.alert_thumb_down)

        private val newLayout = itemView.findViewById<LinearLayout>(R.id.alert_new_layout)

        private val emptyView = itemView.findViewById<View>(R.id.empty_view)
        private val fullView = itemView.findViewById<View>(R.id.full_view)

        private var requestOptions = RequestOptions().placeholder(R.drawable.usuario_anonimo)
        /**
         * One shared listener replaces both vote listeners once an answer exists, so later taps
         * show a toast instead of voting again.
         */
        private val onceListener = View.OnClickListener {
            Toast.makeText(it.context, "Solo puedes responder una vez", Toast.LENGTH_SHORT).show()
        }

        fun bind(alert: Alert) {
            // A null message is shown as empty text.
            HtmlTextFormatter.Builder().withContext(itemView.context).build().setHtmlText(alertBody, alert.message ?: "")
            alertName.text = alert.name
            // An alert whose id is missing from the map is drawn as already read.
            val unread = answers[alert.externalId] ?: false

            val color = if (unread) {
                ContextCompat.getColor(itemView.context, R.color.font_black)
            } else {
                ContextCompat.getColor(itemView.context, R.color.onyx)
            }
            alertBody.setTextColor(color)
            alertBody.typeface = if (unread) {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            } else {
                Typeface.create("sans-serif", Typeface.NORMAL)
            }
            newLayout.visibility = if (unread) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            // -1 means no vote is stored and both thumbs accept a vote. 0 means thumb down, and
            // any other value means thumb up. For example, a stored 1 from thumbUp falls to the
            // else branch.
            val response = AlertPreferences().getAlertResponse(alert, busStop)

            when (response) {
                -1 -> {
                    // A recycled holder may still show another alert's answer.
                    alertQuestion.setText(R.string.alert_question)
                    thumbUp.clearColorFilter()
                    thumbDown.clearColorFilter()
                    thumbUp.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (isAnswerable()) {
                                listener.onThumbUp(alert)
                                // The vote is saved before the row is restyled, so the next bind
                                // of this alert takes the answered branch.
                                AlertPreferences().saveAlertResponse(alert, 1, busStop)
                                alertQuestion.text = "Gracias!"
                                // The chosen thumb is tinted green_button and the other useless;
                                // the 0 and else branches repeat this pairing when rebinding.
                                thumbUp.setColorFilter(ContextCompat.getColor(v!!.context, R.color.green_button))
                                thumbDown.setColorFilter(ContextCompat.getColor(v.context, R.color.useless))
                                // Both listeners are swapped so that neither thumb can record a
                                // second vote for this alert.
                                thumbDown.setOnClickListener(onceListener)
                                thumbUp.setOnClickListener(onceListener)
                            } else {
                                Toast.makeText(v!!.context, "Debes acercarte al paradero para responder", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                    thumbDown.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (isAnswerable()) {
                                listener.onThumbDown(alert)
                                AlertPreferences().saveAlertResponse(alert, 0, busStop)
                                alertQuestion.text = "Gracias!"
                                thumbUp.setColorFilter(ContextCompat.getColor(v!!.context, R.color.useless))
                                thumbDown.setColorFilter(ContextCompat.getColor(v.context, R.color.green_button))
                                thumbDown.setOnClickListener(onceListener)
                                thumbUp.setOnClickListener(onceListener)
                            } else {
                                Toast.makeText(v!!.context, "Debes acercarte al paradero para responder", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
                // A stored 0 is a thumb-down vote: the down thumb is tinted green and the up thumb
                // greyed.
                0 -> {
                    alertQuestion.text = "Gracias!"
                    thumbUp.setColorFilter(ContextCompat.getColor(itemView.context, R.color.useless))
                    thumbDown.setColorFilter(ContextCompat.getColor(itemView.context, R.color.green_button))
                    thumbDown.setOnClickListener(onceListener)
                    thumbUp.setOnClickListener(onceListener)
                }
                else -> {
                    // Every value other than -1 and 0 is drawn as a thumb-up vote.
                    alertQuestion.text = "Gracias!"
                    thumbUp.setColorFilter(ContextCompat.getColor(itemView.context, R.color.green_button))
                    thumbDown.setColorFilter(ContextCompat.getColor(itemView.context, R.color.useless))
                    thumbDown.setOnClickListener(onceListener)
                    thumbUp.setOnClickListener(onceListener)
                }
            }

            // Runs on every bind, so a recycled row's image is replaced, with the anonymous-user
            // placeholder shown until the load finishes.
            glide.applyDefaultRequestOptions(requestOptions).load(alert.imageUrl).into(alertImage)
        }

        /**
         * Both view types share one layout, so this switches between its empty and full child
         * views.
         */
        fun setLoading(isLoading: Boolean) {
            emptyView.visibility = if (isLoading) View.VISIBLE else View.GONE
            fullView.visibility = if (isLoading) View.GONE else View.VISIBLE
        }

        /**
         * Returns true in every case, so the toast branches in the vote listeners are never
         * reached.
         */
        private fun isAnswerable() = true
    }

    override fun getItemCount(): Int {
        // An empty list reports one item so the empty row can be shown, e.g. 0 alerts gives 1 item
        // and 3 alerts give 3.
        return if (alerts.size == 0) 1 else alerts.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (alerts.size == 0) VIEW_TYPE_EMPTY else VIEW_TYPE_ITEM
    }

    /**
     * Flags are added or overwritten for the new alerts, and entries for ids no longer in the list
     * stay in the map.
     */
    fun updateAlerts(alerts: ArrayList<Alert>, alertData: ArrayList<Int>) {
        this.alerts = alerts
        this.alertData = alertData
        for (index in alerts.indices) {
            val alert = alerts[index]
            val value = alertData[index]
            answers[alert.externalId] = value == 0
        }
        // Rebinds every visible row, which reapplies the unread styling and stored votes.
        notifyDataSetChanged()
    }

    override fun onViewRecycled(holder: AlertViewHolder) {
        try {
            // Cancels any pending image load for the row being recycled; any exception from this
            // is ignored so recycling continues.
            Glide.with(holder.alertImage.context).clear(holder.alertImage)
        } catch (e: Exception) { }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {

        // The same layout is inflated for both view types; viewType is not used.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_alert_layout, parent, false)

        return AlertViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_EMPTY -> {
                holder.setLoading(true)
            }
            VIEW_TYPE_ITEM -> {
                holder.setLoading(false)
                // Only reached when the list is non-empty, so position is a valid index.
                val alert = alerts[position]
                holder.bind(alert)
            }
        }
    }

    interface AlertListener {
        fun onThumbUp(alert: Alert)
        fun onThumbDown(alert: Alert)
    }
}
