/*
 * Drives the main floating button on MainActivity and the bus and metro sub-buttons that slide out
 * from it. The init block wires the clicks, reads whether onboarding is finished and builds
 * buttonViews, with metro first when the zone offers it, then bus. expandButtons and collapse
 * animate that list, while two animator listeners show or hide the views in the parallel labels
 * list. busMode turns the main button from a menu toggle into a request for the exit dialog, and
 * the mode setters swap its icon.
 */
package cl.solrotec.isci.transportinspector.routemap.fab

import android.animation.Animator
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.utils.AdUtils

import androidx.core.content.ContextCompat

class FloatingButtons(appCompatActivity: MainActivity) {
    private val mainButton = appCompatActivity.findViewById(R.id.floating_button_get_on) as ImageView
    /**
     * Order sets the slide distance in expandButtons: index 0 lands nearest to the main button.
     */
    private val buttonViews = ArrayList<View>()
    /**
     * True when the onboarding_finished preference was false at construction; cleared the first
     * time showButtons or showOnboarding reveals the buttons.
     */
    private var onboarding : Boolean = false

    private var busLabel : View?
    private var metroLabel : View?
    private val busLayout : LinearLayout
    private val metroLayout : LinearLayout
    private var expanded = false
    /**
     * Matches buttonViews only after showButtons rebuilds both; until then it stays empty and the
     * label listeners change nothing.
     */
    private val labels = ArrayList<View?>()

    /**
     * While true, a tap on the main button opens the exit dialog instead of the menu; set by
     * setBusMode and setMetroMode, cleared by resetToGetOn.
     */
    private var busMode = false

    /**
     * expandButtons attaches this to each button's animation, so the loop runs once for each
     * button as its slide ends, and labels appear only after the buttons have moved out.
     */
    private val showListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
            for (label in labels) {
                label?.visibility = View.VISIBLE
            }
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {

        }
    }


    /**
     * Hides the labels as soon as a collapse starts, so no label stays visible while its button
     * slides back.
     */
    private val hideListener = object : Animator.AnimatorListener {

        override fun onAnimationStart(animator: Animator) {
            for (label in labels) {
                label?.visibility = View.INVISIBLE
            }
        }

        override fun onAnimationCancel(animator: Animator) {

        }
        override fun onAnimationEnd(animator: Animator) {

        }
        override fun onAnimationRepeat(animator: Animator) {}
    }

    /**
     * Closes the menu before leaving bus mode, so the next tap on the main button expands it
     * again.
     */
    fun resetToGetOn() {
        collapse()
        busMode = false
        val context = mainButton.context
        mainButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_subir))

    }

    fun showButtons() {
        val preferences = TranSappApplication.loadDefaultPreferences()
        val appContext = TranSappApplication.getAppContext()
        val finished = preferences.getBoolean(appContext?.getString(R.string.onboarding_finished), false)
        if (onboarding && !finished){
            mainButton.visibility = View.VISIBLE
            for (view in buttonViews){
                view.visibility = View.VISIBLE
            }
            onboarding = false
        }
        // Rebuilds both lists in the same order so that labels[i] belongs to buttonViews[i]; a
        // change in metro availability for the zone is picked up here.
        labels.clear()
        buttonViews.clear()
        if (ZoneManager.getInstance().isMetroAvailable()) {
            buttonViews.add(metroLayout)
            labels.add(metroLabel)
        }
        buttonViews.add(busLayout)
        labels.add(busLabel)
    }

    /**
     * Same one-time reveal as the start of showButtons, without rebuilding the lists.
     */
    fun showOnboarding() {
        val preferences = TranSappApplication.loadDefaultPreferences()
        val appContext = TranSappApplication.getAppContext()
        val finished = preferences.getBoolean(appContext?.getString(R.string.onboarding_finished), false)
        if (onboarding && !finished){
            mainButton.visibility = View.VISIBLE
            for (view in buttonViews){
                view.visibility = View.VISIBLE
            }
            onboarding = false
        }
    }

    fun setBusMode() {
        collapse()
        busMode = true
        val context = mainButton.context
        mainButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_bajar_bus))

    }

    fun setMetroMode() {
        collapse()
        // Also sets busMode, so during a metro trip taps on the main button go to
        // showBusExitDialog as well.
        busMode = true
        val context = mainButton.context
        mainButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_bajar_metro))
    }

    init {

        busLabel = appCompatActivity.findViewById(R.id.floating_button_get_on_bus_text)
        metroLabel = appCompatActivity.findViewById(R.id.floating_button_get_on_subway_text)

        busLayout = appCompatActivity.findViewById(R.id.floating_button_get_on_bus_layout)
        metroLayout = appCompatActivity.findViewById(R.id.floating_button_get_on_subway_layout)

        mainButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (busMode) {
                    appCompatActivity.showBusExitDialog()
                } else {
                    // Toggles between the expanded and collapsed menu; an analytics event is
                    // logged only on opening.
                    if (!expanded){
                        TranSappApplication.logEvent(AnalyticsEvents().openGetOnMenuEvent())//open menu FAB
                        expandButtons()
                    } else{
                        collapse()
                    }
                }
            }
        })

        // Only collapses the menu and opens the selection dialog; busMode is left unchanged here,
        // unlike the metro button, which calls setMetroMode.
        var busButton = appCompatActivity.findViewById(R.id.floating_button_get_on_bus) as ImageButton?
        busButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                collapse()
                TranSappApplication.logEvent(AnalyticsEvents().getOnBusEvent())// bus FAB
                appCompatActivity.showBusSelectionDialog()
            }
        })

        var metroButton = appCompatActivity.findViewById(R.id.floating_button_get_on_subway) as ImageButton?
        metroButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                collapse()
                TranSappApplication.logEvent(AnalyticsEvents().getOnMetroEvent())//metro FAB
                appCompatActivity.startMetroTrip()
                // Repeats the collapse and puts the main button into exit mode with the metro
                // icon.
                setMetroMode()
            }
        })

        val preferences = TranSappApplication.loadDefaultPreferences()
        val finished = preferences.getBoolean(TranSappApplication.getAppContext()?.getString(R.string.onboarding_finished), false)
        // Onboarding counts as active until the preference is stored as true; a missing key counts
        // as not finished.
        onboarding = !finished

        if (onboarding){
            // The main button stays gone until showButtons or showOnboarding makes it visible.
            mainButton.visibility = View.GONE
            for (button in buttonViews){
                button.visibility = View.GONE
            }
        }

        buttonViews.clear()

        // Metro is added first so that, when available, it takes index 0 and the nearer slide
        // position.
        if (ZoneManager.getInstance().isMetroAvailable()) {
            buttonViews.add(metroLayout)
        }

        buttonViews.add(busLayout)

    }

    /**
     * Only the buttons currently in buttonViews are moved back to translation 0.
     */
    private fun collapse() {
        expanded = false
        for (button in buttonViews) {
            button.animate().translationX(0f).setListener(hideListener)
        }
    }

    private fun expandButtons() {
        expanded = true

        for ((index, button) in buttonViews.withIndex()) {
            // Each button slides left by 60 dp times its index plus one: with metro available,
            // metro moves -60 dp and bus -120 dp; without it, bus moves -60 dp.
            button.animate().translationX(AdUtils.dpToPixels ((-60 * (index + 1)).toFloat(),
                button.context
            )
            )
                .setListener(showListener)
        }
    }

    companion object
}
