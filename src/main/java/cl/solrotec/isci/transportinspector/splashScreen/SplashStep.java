/*
 * Base class for one splash screen step. A subclass does its work in start and ends with
 * finish(bundle) or finishStep, and finish hands the bundle to the StepCallback. The activity and
 * permission result methods, plus onResume and onPause (which do nothing by default), let a step
 * react to the hosting activity's events.
 */
package cl.solrotec.isci.transportinspector.splashScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class SplashStep {

    private Activity activity;
    private StepCallback callback;

    SplashStep(Activity context, StepCallback callback) {
        this.activity = context;
        this.callback = callback;
    }

    void finish(Bundle args) {
        // Tags the result with the step's simple class name, for example "LocationStartTask", so
        // the receiver can tell which step finished. args must not be null.
        args.putString("ClassName", this.getClass().getSimpleName());
        callback.onFinished(args);
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract void start();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    protected void onResume() {

    }

    protected void onPause() {

    }

    protected void finishStep() {
        // With a fresh bundle, ClassName is the only entry passed on.
        finish(new Bundle());
    }

    /**
     * Receives each step's result bundle once that step ends.
     */
    public interface StepCallback {
        void onFinished(Bundle args);
    }
}
