package cl.solrotec.isci.transportinspector.utils

import android.content.Context
import cl.solrotec.isci.transportinspector.R

object TimeUtils {

    /**
     * Examples: 59 s shows the arriving text, and 150 s shows 2 minutes because the division drops
     * the remainder. Negative seconds also count as arriving.
     */
    object TimeFormatter {

        /**
         * Seconds until a bus arrives as the stop callouts show it: "Llegando" under a minute, else
         * whole minutes.
         */
        fun format(context: Context, seconds: Int): String =
            if (seconds < 60) context.getString(R.string.arrival_now)
            else context.getString(R.string.arrival_minutes, seconds / 60)
    }
}
