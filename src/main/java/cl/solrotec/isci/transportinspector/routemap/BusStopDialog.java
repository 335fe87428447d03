/*
 * Shows a confirmation dialog for a bus stop, titled with the stop's name. Accepting logs
 * analytics events chosen by the dialog's mode. It then opens MainActivity with the stop's
 * coordinates, display name and mode as extras, and finishes the current activity. Cancelling only
 * closes the dialog.
 */
package cl.solrotec.isci.transportinspector.routemap;

import cl.solrotec.isci.transportinspector.MainActivity;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;

import java.util.HashMap;
import java.util.Map;

public class BusStopDialog {

    private Activity activity;
    /**
     * Picks which analytics events are logged on accept: 1 and 2 add mode events, and any other
     * value logs only the go-to-stop event.
     */
    private int mode;

    public BusStopDialog(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Builds and shows a new dialog on each call; the stop is final so that the accept listener
     * can read it when clicked.
     */
    public void showBusStopDialog(final Stop stop) {
        String descripcion = stop.getName();
        Map<String, Object> eParams = new HashMap<>();
        eParams.put("BusStop code", stop.getDisplayName());

        // Generar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Asignar parametros
        builder.setTitle(descripcion);
        // The message resource is a format string that receives the stop's display name as its
        // argument.
        builder.setMessage(String.format(activity.getResources()
                .getString(R.string.go_to_bus_stop_message), stop.getDisplayName()));
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (mode) {
                    case 1:
                        TranSappApplication.logDebug(new AnalyticsEvents().busStopModeOneEvent());
                        // Mode 1 also logs the mode 2 event
                    case 2:
                        TranSappApplication.logDebug(new AnalyticsEvents().busStopModeTwoEvent());
                        break;
                }
                TranSappApplication.logDebug(new AnalyticsEvents().goToBusStopEvent());
                Intent intent = new Intent(activity, MainActivity.class);

                // These extras carry the stop's own mode from getMode, not this dialog's mode
                // field.
                intent.putExtra("busStopParamLat", stop.getLatitude());
                intent.putExtra("busStopParamLon", stop.getLongitude());
                intent.putExtra("busStopParamId", stop.getDisplayName());
                intent.putExtra("busStopParamMode", stop.getMode());

                activity.startActivity(intent);
                // Finishing after startActivity removes the current activity, so pressing back
                // does not return to it.
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Generar el dialog en base al builder
        builder.create().show();
    }
}
