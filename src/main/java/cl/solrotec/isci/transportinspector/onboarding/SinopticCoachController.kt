/*
 * Shows a single-step coach overlay for the stop-information screen, gated by the
 * sinoptic_coach_finished preference. The constructor calls startIfNeeded(shouldStart), which
 * inflates and animates the overlay only when the flag is unset and shouldStart is true; the
 * caller may also call it again later. Tapping the target notifies onFinished, records the flag
 * and removes the overlay, while the skip control records the flag and removes it without
 * notifying. removeIfFinished() removes a shown overlay once the flag has been set.
 */
package cl.solrotec.isci.transportinspector.onboarding

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.utils.AdUtils

class SinopticCoachController(private val context: Context, private val inflater: LayoutInflater, private val container: FrameLayout, private val listener: CoachListener, shouldStart: Boolean) {

    private var coachShown: Boolean = false

    private var coachView: View? = null
    private var handView: View? = null
    private var sinopticLayout: CoachFrameLayoutSinoptico? = null
    private var topLayout: View? = null
    private var textView: TextView? = null
    private var bottomLayout: View? = null

    // Declared before init so the delay is already set when the coach starts from the constructor.
    private val delayMs: Long = 750

    /**
     * Constructing with shouldStart true adds views to the container during construction, so the
     * container must already be usable then.
     */
    init {
        startIfNeeded(shouldStart)
    }

    /**
     * Returns the non-null listener passed to the constructor.
     */
    fun listenerOrNull(): CoachListener {
        return listener
    }

    @SuppressLint("ApplySharedPref")
    private fun markFinished() {
        // commit() writes synchronously, so the flag is readable immediately by removeIfFinished()
        // and startIfNeeded().
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(context.getString(R.string.sinoptic_coach_finished), true).commit()
    }

    /**
     * Uses the same timing as the onboarding coach. Target, top and bottom start at 750 ms, and
     * the hand starts at 1117 ms, after the bottom panel's 367 ms slide.
     */
    private fun animateIn() {
        sinopticLayout?.alpha = 0f
        topLayout?.alpha = 0f
        handView?.alpha = 0f

        sinopticLayout?.animate()?.setDuration(167)?.alpha(1f)?.startDelay = delayMs
        topLayout?.animate()?.setDuration(167)?.alpha(1f)?.startDelay = delayMs
        handView?.animate()?.setDuration(500)?.alpha(1f)?.startDelay = delayMs + 367

        bottomLayout?.animate()?.let {

            it.setDuration(367).translationY(AdUtils.dpToPixels(0f, context)).startDelay = delayMs
        }

        // Hand bobs up and down indefinitely.
        val animate = TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.1f
        )
        // Each cycle moves the hand down by 10% of its height over 500 ms, then back up, repeating
        // forever.
        animate.duration = 500
        animate.repeatCount = TranslateAnimation.INFINITE
        animate.repeatMode = Animation.REVERSE
        animate.interpolator = AccelerateDecelerateInterpolator()

        handView?.animation = animate
    }

    private fun showCoach() {
        TranSappApplication.logDebug(AnalyticsEvents().sinopticCoachStarted())
        coachShown = true
        // Inflating with a null root lets the container's default layout params apply when the
        // view is added.
        val coach = inflater.inflate(R.layout.activity_coach_stop_info, null)
        container.addView(coach)

        handView = coach.findViewById(R.id.coach_hand)
        sinopticLayout = coach.findViewById(R.id.target_layout)
        topLayout = coach.findViewById(R.id.top_coach_layout)
        textView = coach.findViewById(R.id.coach_text)
        bottomLayout = coach.findViewById(R.id.bottom_layout)

        // Skipping records the flag and removes the overlay but does not call onFinished.
        coach.findViewById<View>(R.id.omit_layout).setOnClickListener {
            container.removeView(coach)
            markFinished()
            TranSappApplication.logDebug(AnalyticsEvents().sinopticCoachSkipped())

        }

        // A target tap calls onFinished first, then records the flag, removes the overlay and
        // logs.
        sinopticLayout?.listener = object : CoachFrameLayoutSinoptico.ClickListener {
            override fun onClick() {
                listener.onFinished()
                markFinished()
                container.removeView(coach)
                TranSappApplication.logDebug(AnalyticsEvents().sinopticCoachCompleted())
            }
        }

        coachView = coach
        animateIn()
    }

    /**
     * If the flag is set and the overlay was shown, it is removed once and coachShown is cleared,
     * so later calls do nothing.
     */
    fun removeIfFinished() {
        if (TranSappApplication.loadDefaultPreferences().getBoolean(context.getString(R.string.sinoptic_coach_finished), false)) {
            if (coachShown) {
                coachShown = false
                container.removeView(coachView)
            }
        }
    }

    /**
     * Example: if the flag is unset and shouldStart is true, the overlay is shown; if the flag is
     * set, nothing happens whatever shouldStart is.
     */
    fun startIfNeeded(shouldStart: Boolean) {
        if (!TranSappApplication.loadDefaultPreferences().getBoolean(context.getString(R.string.sinoptic_coach_finished), false) && shouldStart) {
            coachShown = true
            showCoach()
        }
    }

    /**
     * onFinished is called only when the target is tapped, never on skip.
     */
    interface CoachListener {
        fun onFinished()
    }
}
