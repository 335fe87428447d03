/*
 * Builds one cell of a sinoptic row that shows either a single bus or a plain count of several
 * buses. A single bus shows its type icon, an electric badge and a report counter. The constructor
 * that is called sets the mode and data, then inflates the layout and applies visibility once. The
 * class has no setters, so showing changed data needs a new view.
 */
package cl.solrotec.isci.transportinspector.sinoptico.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.BusIcons

/**
 * Displays either a single bus or a count of buses in a sinoptic row.
 */
class BusRowView : LinearLayout {
    private var singleBusLayout: View? = null
    private var multiBusLayout: View? = null
    private var busCountView: TextView? = null
    private var reportText: TextView? = null
    private var reportLayout: View? = null
    private var bodyImage: ImageView? = null
    private var electricBadge: ImageView? = null

    /**
     * Cleared only by the count constructor.
     */
    private var singleMode = true
    private var busCount = 0
    private var electric = false
    private var busType = 0
    private var reportCount = 0

    constructor(
            context: Context,
            electric: Boolean,
            busType: Int,
            reportCount: Int
    ) : super(context) {
        // The fields are set before bindViews because updateVisibility reads them.
        this.electric = electric
        this.busType = busType
        this.reportCount = reportCount
        bindViews()
    }

    constructor(context: Context, busCount: Int) : super(context) {
        this.busCount = busCount
        singleMode = false
        bindViews()
    }

    private fun bindViews() {
        var inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById below can find them.
        inflater.inflate(R.layout.view_sinoptic_row_bus, this, true)

        singleBusLayout = findViewById(R.id.single_bus_layout)
        multiBusLayout = findViewById(R.id.multi_bus_layout)
        busCountView = findViewById(R.id.bus_count)
        reportText = findViewById(R.id.report_text)
        reportLayout = findViewById(R.id.report_layout)
        bodyImage = findViewById(R.id.body)
        electricBadge = findViewById(R.id.electric_badge)
        // Must run after the lookups above, since it writes to the views just found.
        updateVisibility()
    }

    /** Updates visibility and images. */
    private fun updateVisibility() {
        if (singleMode) {
            singleBusLayout?.visibility = View.VISIBLE
            multiBusLayout?.visibility = View.GONE
            // The badge is only ever hidden here; when the bus is electric, the badge keeps the
            // layout's own visibility.
            if (!electric) {
                electricBadge?.visibility = View.GONE
            }

            bodyImage?.setImageResource(BusIcons.getBusActiveIcon(busType))

            if (reportCount > 0) {
                reportLayout?.visibility = View.VISIBLE
                // For example, a reportCount of 3 shows "!3"; a count of zero hides the whole
                // report layout.
                reportText?.text = "!$reportCount"
            } else {
                reportLayout?.visibility = View.GONE
            }
        } else {
            singleBusLayout?.visibility = View.GONE
            multiBusLayout?.visibility = View.VISIBLE
            // For example, a busCount of 4 shows "4", and the single-bus icon and badges stay
            // hidden.
            busCountView?.text = busCount.toString()
        }
    }
}
