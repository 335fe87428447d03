/*
 * ActiveBusView inflates a bus-marker layout with a tint layer, a body image, a route label, an
 * electric badge and a report counter. It configures that layout from a route code, avatar mode,
 * resource id, color, mirroring flag and report count. Each constructor stores these fields first
 * and then calls initViews, which inflates the children and renders them through refresh and
 * renderBus. renderBus sets the labels, picks images from BusIcons or Avatar, and applies margins
 * and mirroring. The setters change a field and re-render, except setOnlyAvatar. getBitmapDrawable
 * measures and draws the view at a fixed size into a bitmap, so a marker image can be made without
 * attaching the view to a window.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.Styleables
import cl.solrotec.isci.transportinspector.avatar.Avatar
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.VehicleStatus

public class ActiveBusView : LinearLayout {
    /**
     * When true, renderBus draws the Avatar for the current mode instead of the BusIcons style; it
     * is read only at render time.
     */
    private var onlyAvatar: Boolean = false
    private var colorView: ImageView? = null
    private var bodyView: ImageView? = null
    private var textView: BorderTextView? = null
    private var electricBadge: ImageView? = null
    private var reportLayout: View? = null
    private var reportText: TextView? = null

    /**
     * An empty string hides the route label; null is not treated as empty.
     */
    private var routeCode: String? = ""

    private var mode: Int = 0

    /**
     * Holds an already parsed ARGB color that is applied as a tint to colorView.
     */
    private var color: Int = 0

    private var resourceId: Int = 0

    /**
     * Flips the body and tint images horizontally and switches renderBus to the mirrored margin
     * set.
     */
    private var mirrored: Boolean = false

    private var electric: Boolean = false

    /**
     * Zero hides the report bubble; any other value is shown followed by an exclamation mark.
     */
    private var reportCount: Int = 0

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so color must
     * be a valid color string; initViews runs last so that rendering sees every assigned field.
     */
    constructor(
        context: Context,
        routeCode: String? = "506e",
        resourceId: Int = 0,
        mode: Int = 0,
        color: String = "#FF151F",
        electric: Boolean = false,
        mirrored: Boolean = false,
        reportCount: Int = 0
    ) : super(context) {
        this.routeCode = routeCode
        this.mode = mode
        this.resourceId = resourceId
        this.color = Color.parseColor(color)
        this.mirrored = mirrored
        this.electric = electric
        this.reportCount = reportCount
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs,
        android.R.attr.textViewStyle
    ) {
        // The indices are positions within Styleables.ActiveBusView, and a missing route code
        // attribute yields null; the array is recycled before initViews, which does not use it.
        val array = context.obtainStyledAttributes(attrs, Styleables.ActiveBusView)
        routeCode = array.getString(7)
        mode = array.getInt(0, 0)
        color = array.getColor(1, ContextCompat.getColor(
            context,
            R.color.bus01
        ))
        resourceId = 0
        mirrored = false
        electric = false
        reportCount = 0
        array.recycle()
        initViews()
    }

    /**
     * Copies the bus fields; electric is true only when bus.electric is 1, and reportCount keeps
     * its default of 0.
     */
    constructor(context: Context, bus: Bus, mirrored: Boolean) : this(
        context = context,
        routeCode = bus.route,
        resourceId = bus.resolveResourceId(),
        mode = bus.avatarId,
        color = bus.color,
        electric = bus.electric == 1,
        mirrored = mirrored
    )

    // ctor params: context, routeCode, resourceId, mode, color, electric, mirrored, reportCount
    constructor(context: Context, bus: VehicleStatus, route: ServiceDetails, mirrored: Boolean)
            : this(
        context = context,
        routeCode = "",
        resourceId = if (bus.serviceValue == -1) { route.sequence } else { bus.serviceValue },
        mode = bus.avatarId,
        color = route.summary,
        electric = bus.isElectric,
        mirrored = mirrored,
        reportCount = bus.eventNumber
    )

    /**
     * Rounds to the nearest pixel: 21 dp at density 1.5 gives 31.5 + 0.5 = 32.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return (dp * r.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Only RelativeLayout.LayoutParams are changed; assigning layoutParams again requests a new
     * layout so the new margin takes effect.
     */
    private fun setStartMargin(view: View?, dp: Int) {
        val lp = view?.layoutParams as? RelativeLayout.LayoutParams
        if (lp != null) {
            lp.marginStart = dpToPx(dp)
        }
        view?.layoutParams = lp
        view?.invalidate()
    }

    /**
     * Keeps the left, right and bottom margins and replaces only the top one.
     */
    private fun setTopMargin(view: View?, dp: Int) {
        val lp = view?.layoutParams as? RelativeLayout.LayoutParams
        if (lp != null) {
            lp.setMargins(lp.leftMargin, dpToPx(dp), lp.rightMargin, lp.bottomMargin)
        }
        view?.layoutParams = lp
        view?.invalidate()
    }

    private fun updateLabels() {
        colorView?.setColorFilter(color)
        // A null routeCode makes this expression null rather than 0, so a null code takes the
        // visible branch.
        if (routeCode?.length == 0) {
            textView?.visibility = GONE
        } else {
            textView?.visibility = VISIBLE
            textView?.setText(routeCode)
        }
        // The badge is only ever hidden here and never made visible, so for an electric bus it
        // keeps whatever visibility it already has.
        if (!electric) {
            electricBadge?.visibility = GONE
        }
        if (reportCount == 0) {
            reportLayout?.visibility = GONE
        } else {
            reportLayout?.visibility = VISIBLE
            // For example, a count of 3 shows as "3!".
            reportText?.text = "$reportCount!"
        }
    }

    /**
     * Must run after the fields are set: the children are inflated into this view with
     * attachToRoot true, looked up by id, and then rendered once.
     */
    private fun initViews() {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // inflate the layout directly into this view
        inflater.inflate(R.layout.view_active_bus, this, true)

        colorView = findViewById<ImageView>(R.id.color)
        bodyView = findViewById<ImageView>(R.id.body)
        textView = findViewById<BorderTextView>(R.id.text)
        electricBadge = findViewById<ImageView>(R.id.electric_badge)
        reportText = findViewById<TextView>(R.id.report_text)
        reportLayout = findViewById<View>(R.id.report_layout)

        refresh()
    }

    private fun renderBus() {
        updateLabels()
        // The style is looked up by resourceId and mode; in avatar mode it is read only by the
        // short-circuited check below.
        val bs = BusIcons.getBusStyle(resourceId, mode)
        if (onlyAvatar) {
            val avatar = Avatar.getBusAvatar(mode)
            bodyView?.setImageResource(avatar.bodyDrawable)
            colorView?.setImageResource(avatar.getColorDrawable())
        } else {
            bodyView?.setImageResource(bs.bodyRes)
            colorView?.setImageResource(bs.colorRes)
        }
        // A borderless style deselects the label, but when only the avatar is drawn the label is
        // always selected.
        if (!onlyAvatar && bs.isBorderless) {
            textView?.deselect()
        } else {
            textView?.select()
        }
        // Mirroring flips both image layers with scaleX -1 and uses its own margins, and modes 0
        // and 1 get different offsets from the other modes.
        if (mirrored) {
            if (mode == 1 || mode == 0) {
                setStartMargin(textView, 21)
                setStartMargin(electricBadge, 52)
            } else {
                setStartMargin(textView, 17)
                setStartMargin(electricBadge, 49)
            }
            colorView?.scaleX = -1f
            bodyView?.scaleX = -1f
            setStartMargin(colorView, 1)
            setStartMargin(bodyView, 1)
        } else {
            if (mode == 1 || mode == 0) {
                setStartMargin(colorView, 7)
                setStartMargin(bodyView, 7)
                setStartMargin(textView, 12)
            } else {
                // Only this branch sets a top margin; every other branch leaves the label's top
                // margin as it was.
                setTopMargin(textView, 10)
                setStartMargin(colorView, 3)
                setStartMargin(bodyView, 3)
                setStartMargin(textView, 11)
            }
        }
    }

    private fun refresh() {
        renderBus()
    }

    /**
     * Renders the current state at a fixed size through snapshot, and each call allocates a new
     * bitmap.
     */
    public fun getBitmapDrawable(): BitmapDrawable {
        return BitmapDrawable(resources, snapshot(this))
    }

    public fun getOnlyAvatar(): Boolean {
        return onlyAvatar
    }

    public fun setAvatarId(mode: Int) {
        this.mode = mode
        refresh()
    }

    public fun setColor(color: String) {
        this.color = Color.parseColor(color)
        refresh()
    }

    /**
     * Unlike the other setters, this one does not re-render; the change appears on the next call
     * to setAvatarId, setColor or setResourceId.
     */
    public fun setOnlyAvatar(onlyAvatar: Boolean) {
        this.onlyAvatar = onlyAvatar
    }

    public fun setResourceId(resourceId: Int) {
        this.resourceId = resourceId
        refresh()
    }

    /**
     * Undoes desaturate by removing the body filter and putting the stored color back on the tint
     * layer.
     */
    public fun resetTint() {
        bodyView?.clearColorFilter()
        colorView?.setColorFilter(color)
    }

    /**
     * Saturation 0 turns both layers grayscale; this replaces the color tint on colorView until
     * resetTint is called or updateLabels re-renders the view.
     */
    public fun desaturate() {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        val filter = ColorMatrixColorFilter(matrix)
        colorView?.setColorFilter(filter)
        bodyView?.setColorFilter(filter)
    }

    /**
     * Forces an exact measure of 68 by 39 dp, for example 136 by 78 px at density 2.0. It then
     * lays the view out at the origin and draws it into an ARGB_4444 bitmap, which uses 16 bits
     * per pixel.
     */
    private fun snapshot(v: View): Bitmap {
        val widthSpec = when (mode) {
            0, 1 -> MeasureSpec.makeMeasureSpec(dpToPx(68), MeasureSpec.EXACTLY)
            else -> MeasureSpec.makeMeasureSpec(dpToPx(68), MeasureSpec.EXACTLY)
        }
        val heightSpec = when (mode) {
            0, 1 -> MeasureSpec.makeMeasureSpec(dpToPx(39), MeasureSpec.EXACTLY)
            else -> MeasureSpec.makeMeasureSpec(dpToPx(39), MeasureSpec.EXACTLY)
        }
        v.measure(widthSpec, heightSpec)
        val bitmap = Bitmap.createBitmap(
            v.measuredWidth,
            v.measuredHeight,
            Bitmap.Config.ARGB_4444
        )
        val c = Canvas(bitmap)
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        v.draw(c)
        return bitmap
    }
}
