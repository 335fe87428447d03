package cl.solrotec.isci.transportinspector.location

import android.location.Location
import io.reactivex.functions.Predicate
import timber.log.Timber

// Lets a location through only when at least thresholdMs passed since the last one let through
class LocationThrottleFilter(private val thresholdMs: Int) : Predicate<Location> {

    /**
     * -1 means nothing has passed yet, so the first location always passes.
     */
    private var lastTime = -1L

    override fun test(location: Location): Boolean {
        val res = when {
            (lastTime == -1L) -> true
            (location.time - lastTime >= thresholdMs) -> true
            else -> false
        }
        Timber.d("diff: ${location.time - lastTime}, res: $res, td: $thresholdMs")
        // Only passed locations move the clock. With 5000, times 0, 3000 and 5000 pass at 0 and
        // 5000.
        if (res) {lastTime = location.time}
        return res
    }
}
