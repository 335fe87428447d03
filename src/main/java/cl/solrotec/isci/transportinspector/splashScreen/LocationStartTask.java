/*
 * Gets a first location fix for the splash and passes it on as first_lat and first_lon. start runs
 * checkLocationPermission, which does one of three things: asks for location permission, possibly
 * after a rationale dialog; offers the location settings when both providers are off; or
 * subscribes to location updates with a 10 second timeout. The step ends with the first update's
 * position, or through finishStep with the last stored position after a refusal, a declined dialog
 * or the timeout. pendingPermission, set in onPause and consumed in onResume, re-runs the check
 * when the activity comes back. A null timer marks the step as finished.
 */
package cl.solrotec.isci.transportinspector.splashScreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;

import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.disposables.Disposable;
import timber.log.Timber;

class LocationStartTask extends SplashStep {

    /**
     * Set on every pause and cleared after the check in onResume. onRequestPermissionsResult reads
     * it so that a grant which paused the activity is not checked twice.
     */
    protected boolean pendingPermission = false;
    /**
     * Created in the constructor and set to null once the step finishes. checkLocationPermission
     * then skips subscribing again.
     */
    private Timer timer;
    /**
     * Disposed on pause and on finish so updates stop. A later check subscribes afresh.
     */
    private Disposable locationSubscription;

    LocationStartTask(Activity context, StepCallback callback) {
        super(context, callback);
        Timber.d("constructor");
        timer = new Timer();
    }

    @SuppressLint("MissingPermission")
    private void checkLocationPermission() {
        Timber.d("connectAndAskForPermission");
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider is probed in its own try, so an exception leaves only that flag false and
        // the other is still read.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }
        // Permission is handled first, because enabled providers are no use without it.
        if (!LastLocationStore.getInstance().hasLocationPermission()) {
            Timber.d("We DONT have permission.. requesting");
            // True when the user has refused before, so an explanation is shown before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Timber.d("Showing dialog");
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Permisos de Localización");
                alert.setMessage("Con esto podremos mostrar tu ubicación en el mapa");
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                        // 2354 is the request code that onRequestPermissionsResult matches.
                        ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 2354);
                    }
                });

                alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the step without permission, so finishStep falls back to the last
                        // stored location.
                        LocationStartTask.this.finishStep();
                    }
                });

                alert.setIcon(R.drawable.usuario);
                alert.show();
            } else {
                String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 2354);
            }

        } else if (!gps_enabled && !network_enabled && !TranSappApplication.loadDefaultPreferences().getBoolean("LOCATION_KEY_NEVER", false)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage("La ubicación del dispositvo esta desactivada.\n\nPara mejorar tu experiencia en la aplicación te recomendamos activar esta configuración");
            dialog.setPositiveButton("CAMBIAR CONFIGURACIÓN", (paramDialogInterface, paramInt) -> {
                // Does not finish the step. Returning from the settings screen resumes the
                // activity, and onResume then checks again.
                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            dialog.setNegativeButton("NO, GRACIAS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Stores the opt-out so later launches skip this dialog and go straight to the
                    // update branch.
                    TranSappApplication.loadDefaultPreferences().edit().putBoolean("LOCATION_KEY_NEVER", true).apply();
                    finishStep();
                }
            });
            dialog.show();
        } else if (timer != null) {

            Timber.d("We have permission");

            // The timeout is scheduled before subscribing. Whichever comes first wins: a fix
            // cancels the timer, and the timeout finishes with the last stored location.
            timer.schedule(new TimeoutTask(), 10 * 1000L);

            locationSubscription = LastLocationStore.getInstance().getLocationUpdates(getActivity(), 3000).
                    subscribe(this::onLocationChanged);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult");
        // Only request code 1 is handled, and any other code is ignored.
        switch (requestCode) {
            case 1:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Timber.d("Location service is now available");
                        // Runs the whole check again, which may now reach the update branch.
                        checkLocationPermission();
                        break;

                    case Activity.RESULT_CANCELED:
                        Timber.d("Location service was disabled");
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.cancel_localization_tittle);
                        alert.setMessage(R.string.cancel_locaclization_message);
                        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The step finishes only after the user confirms the notice.
                                finishStep();
                            }
                        });
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.show();
                        break;
                }
                break;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onResume() {
        // Runs the check once per pause. The flag is cleared afterwards, and a later pause sets it
        // again.
        if (pendingPermission) {
            checkLocationPermission();
            pendingPermission = false;
        }
    }

    @Override
    protected void onPause() {
        // Updates stop while the activity is in the background. Marking pendingPermission makes
        // onResume check again.
        pendingPermission = true;
        if (locationSubscription != null)
            locationSubscription.dispose();
    }

    @Override
    protected void finishStep() {
        Timber.d("ready");
        if (timer != null)
            timer.cancel();
        if (locationSubscription != null)
            locationSubscription.dispose();
        timer = null;

        Bundle bundle = new Bundle();
        Location location = LastLocationStore.getInstance().getLastLocation();
        bundle.putDouble("first_lat", location.getLatitude());
        bundle.putDouble("first_lon", location.getLongitude());
        super.finish(bundle);
    }

    @Override
    public void start() {
        checkLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult");
        switch (requestCode) {
            case 2354: {
                // An empty result counts as a denial. grantResults[0] answers the first permission
                // requested, ACCESS_COARSE_LOCATION.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Permission was granted");
                    // When the system dialog paused the activity, onResume checks again.
                    if (!pendingPermission)
                        checkLocationPermission();
                } else {
                    Timber.d("Permission was denied");
                    // Without permission the step continues at once with the last stored location.
                    finishStep();
                }
                // Other request codes fall through and are ignored.
                return;
            }
        }
    }

    /**
     * The first update ends the step. It goes through finish so the subscription is disposed and
     * later updates cannot finish the step again.
     */
    public void onLocationChanged(Location location) {
        Timber.d("onLocationChanged");
        if (timer != null)
            timer.cancel();

        Bundle bundle = new Bundle();

        bundle.putDouble("first_lat", location.getLatitude());
        bundle.putDouble("first_lon", location.getLongitude());
        finish(bundle);
    }

    @Override
    protected void finish(Bundle args) {
        Timber.d("ready");
        if (locationSubscription != null)
            locationSubscription.dispose();
        timer = null;
        super.finish(args);
    }

    // Stops waiting for a location fix and continues without one.
    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            Timber.d("timer run");
            // Runs on the timer thread, so the step is finished on the UI thread.
            getActivity().runOnUiThread(() -> {
                // Records that no fix arrived before falling back to the last stored location.
                ZoneManager.getInstance().markLocationUnavailable();
                finishStep();
            });
        }
    }
}
