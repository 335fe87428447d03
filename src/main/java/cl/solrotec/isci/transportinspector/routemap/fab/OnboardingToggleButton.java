/*
 * Turns an ImageButton into an on/off toggle that tints it green when selected and grey when not,
 * and tells a listener on every change. The button stays hidden until a shared preference marks
 * onboarding as finished. showOnboardingButton or refreshOnboardingVisibility must be called after
 * that flag changes to reveal it.
 */
package cl.solrotec.isci.transportinspector.routemap.fab;

import androidx.core.content.ContextCompat;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;

public class OnboardingToggleButton {

    /**
     * True while the button is hidden waiting for onboarding. Once cleared it is never set back to
     * true, so the button is not hidden again.
     */
    private boolean pendingOnboarding;

    public interface ToggleListener {
        void onSelected();
        void onDeselected();
    }
    private ImageButton button;
    private boolean selected;

    private final ToggleListener listener;

    public OnboardingToggleButton(ImageButton button, ToggleListener listener, boolean selected) {
        this.button = button;
        this.selected = selected;
        // The listener must be set before setupClickListener, because that call fires onSelected
        // or onDeselected right away for the initial state.
        this.listener = listener;
        setupClickListener();
        SharedPreferences sharedPreferences = TranSappApplication.loadDefaultPreferences();
        // A missing preference reads as false, so the button starts hidden.
        boolean onboardingFinished = sharedPreferences.getBoolean(TranSappApplication.getAppContext()
                .getString(R.string.onboarding_finished), false);
        pendingOnboarding = !onboardingFinished;
        if (pendingOnboarding) {
            button.setVisibility(View.GONE);
        }
    }

    private void setupClickListener() {
        // Each click flips the state and tints the button to match.
        button.setOnClickListener(view -> {
            if (this.selected) {
                deselect();
            } else {
                select();
            }
        });
        if (this.selected) {
            select();
        } else {
            deselect();
        }
    }

    private void select() {
        Log.d("TranSappToggleButton", "selectButton");
        selected = true;
        button.setColorFilter(ContextCompat.getColor(button.getContext(), R.color.green_button));
        listener.onSelected();
    }

    /**
     * Public so that callers can reset the toggle; it notifies the listener even when the toggle
     * is already deselected.
     */
    public void deselect() {
        selected = false;
        button.setColorFilter(ContextCompat.getColor(button.getContext(), R.color.report_grey_x));
        listener.onDeselected();
    }

    public void showOnboardingButton() {
        SharedPreferences sharedPreferences = TranSappApplication.loadDefaultPreferences();
        boolean onboardingFinished = sharedPreferences.getBoolean(TranSappApplication.getAppContext()
                .getString(R.string.onboarding_finished), false);
        // Shows the button only on the first call that finds the flag set; later calls do nothing.
        if (pendingOnboarding) {
            if (onboardingFinished) {
                button.setVisibility(View.VISIBLE);
                pendingOnboarding = false;
            }
        }
    }

    public void refreshOnboardingVisibility() {
        SharedPreferences sharedPreferences = TranSappApplication.loadDefaultPreferences();
        boolean onboardingFinished = sharedPreferences.getBoolean(TranSappApplication.getAppContext()
                .getString(R.string.onboarding_finished), false);
        if (pendingOnboarding) {
            // Reveals the button once the preference reads true while it is still pending, the
            // same check showOnboardingButton makes.
            if (onboardingFinished) {
                button.setVisibility(View.VISIBLE);
                pendingOnboarding = false;
            }
        }
    }
}
