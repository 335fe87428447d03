/*
 * Warns that preferences have not been saved and lets the user either leave anyway or save first,
 * with each button mapped to one ExitListener callback. The caller must set the listener before
 * showing the dialog; if it is null, either button only closes the dialog. It extends the
 * framework android.app.DialogFragment, so it is shown through the framework FragmentManager.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ExitConfirmDialog extends DialogFragment {

    public interface ExitListener {
        void onExitWithoutSaving();

        void onSaveFirst();
    }

    /**
     * Package-private and not saved with any state, so a recreated dialog has no listener until
     * setListener is called again.
     */
    ExitListener listener;

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("No se han guardado sus preferencias, seguro quiere salir?");
        builder.setTitle("¡Cuidado!");
        // AlertDialog closes itself after either button is pressed, so each callback runs as the
        // dialog goes away.
        builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onExitWithoutSaving();
                }
            }
        });
        builder.setNegativeButton("Guardar primero", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onSaveFirst();
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
