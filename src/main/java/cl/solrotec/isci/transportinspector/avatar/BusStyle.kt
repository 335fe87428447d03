package cl.solrotec.isci.transportinspector.avatar

import androidx.annotation.DrawableRes

/**
 * The drawables of one bus kind that BusIcons hands out: the plain icon, the active one and the
 * body drawn under the colour layer.
 */
class BusIcon(@DrawableRes val icon: Int, @DrawableRes val activeIcon: Int, val isBorderless: Boolean) {
    /**
     * The body drawn under the colour layer is the plain icon itself.
     */
    @DrawableRes
    val bodyIcon: Int = icon
}

/**
 * The two layers of a bus drawn by ActiveBusView; without a border unless told otherwise.
 */
class BusStyle(@DrawableRes val colorRes: Int, @DrawableRes val bodyRes: Int, val isBorderless: Boolean = true)
