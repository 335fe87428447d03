/*
 * Asks the user to confirm closing their session and reports the choice through LogoutListener:
 * the positive button calls onLogoutConfirmed and the negative button calls onLogoutCancelled. The
 * caller sets the listener with setListener before showing the dialog. The listener is not kept
 * across recreation, and while it is null the buttons only close the dialog.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class LogoutDialog extends DialogFragment {

    public interface LogoutListener {
        void onLogoutConfirmed();

        void onLogoutCancelled();
    }

    /**
     * Package-private; stays null until setListener runs.
     */
    LogoutListener listener;

    public void setListener(LogoutListener listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("¿Seguro que quiere cerrar su sesión de TranSapp?");
        builder.setTitle("Cerrar sesión");
        builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onLogoutConfirmed();
                }
            }
        });
        // A back press or an outside tap calls neither callback; only the Cancelar button reports
        // onLogoutCancelled.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onLogoutCancelled();
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
