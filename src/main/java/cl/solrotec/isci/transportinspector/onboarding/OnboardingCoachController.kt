/*
 * Runs a two-step onboarding coach overlay on top of the given container. show() inflates the
 * coach layout, caches its views, wires the skip and step-one tap handlers and starts the entrance
 * animation. A step-one tap notifies the listener and fades the step out; the caller then calls
 * showStepTwo(), which swaps the visible target, sets the hint text and animates step two, whose
 * tap notifies the listener and records completion. Skipping, dismissing and finishing step two
 * all write the onboarding_finished preference, which removeIfFinished() reads. The view fields
 * stay null until show() runs, so their safe calls do nothing before that.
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
import android.widget.ImageView
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.utils.AdUtils

class OnboardingCoachController(private val context: Context, private val inflater: LayoutInflater, private val container: FrameLayout, private val listener: CoachStepListener) {
    /**
     * Set by show(). removeIfFinished() removes the overlay only while this is true and then
     * clears it, so a second call does nothing.
     */
    private var coachShown: Boolean = false

    private var coachView: View? = null
    private var handView: ImageView? = null
    private var stepOneLayout: CoachFrameLayoutOne? = null
    private var stepTwoLayout: CoachFrameLayoutTwo? = null
    private var topLayout: View? = null
    private var textView: TextView? = null
    private var bottomLayout: View? = null

    /**
     * Step one's entrance waits this long. Target, top and bottom start at 750 ms, and the hand
     * starts at 750 + 367 = 1117 ms, once the bottom panel's 367 ms slide has ended.
     */
    private val delayMs: Long = 750

    /**
     * Cancels any view-based Animation on the target, top and bottom first. It then fades the
     * target and top over 167 ms and the hand over 100 ms, and slides the bottom panel down 145 dp
     * over 367 ms. The views stay attached; only alpha and translation change.
     */
    private fun fadeOutStep() {
        stepOneLayout?.clearAnimation()
        topLayout?.clearAnimation()
        bottomLayout?.clearAnimation()

        stepOneLayout?.animate()?.setDuration(167)?.alpha(0f)
        topLayout?.animate()?.setDuration(167)?.alpha(0f)
        handView?.animate()?.setDuration(100)?.alpha(0f)

        bottomLayout?.animate()?.let {
            it.setDuration(367).translationY(AdUtils.dpToPixels(145f, context))
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun markFinished() {
        // commit() writes synchronously, which is why the lint warning is suppressed, so a
        // removeIfFinished() call made right after sees the flag.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(context.getString(R.string.onboarding_finished), true).commit()
    }

    private fun animateStepOne() {
        // Alphas go to 0 before the delayed fade-ins so the views do not show at full opacity
        // during the 750 ms wait.
        stepOneLayout?.alpha = 0f
        topLayout?.alpha = 0f
        handView?.alpha = 0f

        stepOneLayout?.animate()?.setDuration(167)?.alpha(1f)?.startDelay = delayMs
        topLayout?.animate()?.setDuration(167)?.alpha(1f)?.startDelay = delayMs
        handView?.animate()?.setDuration(500)?.alpha(1f)?.startDelay = delayMs + 367

        bottomLayout?.animate()?.let {

            // Moving to translationY 0 brings the bottom panel back from any offset, such as the
            // 145 dp that fadeOutStep() applies.
            it.setDuration(367).translationY(AdUtils.dpToPixels(0f, context)).startDelay = delayMs
        }

        // Hand bobs up and down indefinitely.
        val animate = TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.1f
        )
        // Under REVERSE mode the hand moves down by 10% of its own height over 500 ms and back up
        // over the next 500 ms, repeating forever.
        animate.duration = 500
        animate.repeatCount = TranslateAnimation.INFINITE
        animate.repeatMode = Animation.REVERSE
        animate.interpolator = AccelerateDecelerateInterpolator()

        handView?.animation = animate
    }

    private fun animateStepTwo() {
        stepTwoLayout?.alpha = 0f
        topLayout?.alpha = 0f
        handView?.alpha = 0f
        // Places the hand 60 dp right of and 64 dp above its layout position so it points at the
        // step-two target.
        handView?.translationX = AdUtils.dpToPixels(60f, context)
        handView?.translationY = AdUtils.dpToPixels(-64f, context)

        // Unlike step one, these fades set no start delay of their own here.
        stepTwoLayout?.animate()?.setDuration(167)?.alpha(1f)
        topLayout?.animate()?.setDuration(167)?.alpha(1f)
        handView?.animate()?.setDuration(500)?.alpha(1f)?.startDelay = 367

        bottomLayout?.animate()?.setDuration(367)?.translationY(AdUtils.dpToPixels(0f, context))

        // A step-two tap notifies the caller, then records the flag, then logs. It does not remove
        // the overlay; that is left to dismiss() or removeIfFinished().
        stepTwoLayout?.listener = object : CoachFrameLayoutTwo.ClickListener {
            override fun onClick() {
                listener.onStepTwoCompleted()
                markFinished()

                TranSappApplication.logDebug(AnalyticsEvents().onboardingCompleted())
            }
        }

        val animate = TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.1f
        )
        animate.duration = 500
        animate.repeatCount = TranslateAnimation.INFINITE
        animate.repeatMode = Animation.REVERSE
        animate.interpolator = AccelerateDecelerateInterpolator()

        handView?.animation = animate
    }

    fun showStepTwo() {
        // GONE also frees step one's layout space for the step-two target.
        stepOneLayout?.visibility = View.GONE
        stepTwoLayout?.visibility = View.VISIBLE

        textView?.text = "En la informaci\u00f3n desplegada toca en los recorridos para ver los buses que vienen en camino"

        // animateStepTwo() resets the alphas to 0 before fading in, so the views faded out after
        // step one come back.
        animateStepTwo()
    }

    /**
     * Removes the stored overlay and marks onboarding finished without notifying the listener.
     */
    fun dismiss() {
        container.removeView(coachView)
        markFinished()

        TranSappApplication.logDebug(AnalyticsEvents().onboardingDismissed())
    }

    fun show() {

        coachShown = true
        TranSappApplication.logDebug(AnalyticsEvents().onboardingStarted())

        // Inflating with a null root drops the root element's layout params, so addView uses the
        // FrameLayout defaults.
        val coach = inflater.inflate(R.layout.activity_coach, null)
        container.addView(coach)

        handView = coach.findViewById(R.id.coach_hand1)
        stepOneLayout = coach.findViewById(R.id.target_layout)
        stepTwoLayout = coach.findViewById(R.id.target_layout2)
        topLayout = coach.findViewById(R.id.top_coach_layout)
        textView = coach.findViewById(R.id.coach_text)
        bottomLayout = coach.findViewById(R.id.bottom_layout)

        // The skip control removes this overlay, records the flag, notifies onSkipped, then logs.
        coach.findViewById<View>(R.id.omit_layout).setOnClickListener {
            container.removeView(coach)
            markFinished()
            listener.onSkipped()

            TranSappApplication.logDebug(AnalyticsEvents().onboardingSkipped())
        }

        // A step-one tap notifies the caller first, then resets the layout's listener, then fades
        // the step out.
        stepOneLayout?.listener = object : CoachFrameLayoutOne.ClickListener {
            override fun onClick() {
                listener.onStepOneCompleted()
                stepOneLayout?.resetListener()

                fadeOutStep()
            }
        }

        // Stored here for dismiss() and removeIfFinished(), which remove the overlay through this
        // reference.
        coachView = coach

        animateStepOne()
    }

    fun getCoachListener(): CoachStepListener {
        return listener
    }

    /**
     * Both conditions must hold. If the flag is true and show() ran, the overlay is removed once;
     * if the flag is false, nothing happens even while the overlay is shown.
     */
    fun removeIfFinished() {
        val preferences = TranSappApplication.loadDefaultPreferences()
        if (preferences.getBoolean(context.getString(R.string.onboarding_finished), false)) {
            if (coachShown) {
                coachShown = false
                container.removeView(coachView)
            }
        }
    }

    /**
     * Each callback is fired from a tap handler: step one from target_layout, step two from
     * target_layout2, and skip from omit_layout.
     */
    interface CoachStepListener {
        fun onStepOneCompleted()
        fun onStepTwoCompleted()
        fun onSkipped()
    }
}
