/*
 * Builds a cancelable alert dialog from the destination-empty layout that asks where the user is
 * going, with a close control that cancels it; it has no list and reports no choice back.
 */
package cl.solrotec.isci.transportinspector.destination

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cl.solrotec.isci.transportinspector.R

class DestinationEmptyDialogFragment: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val layout = inflater.inflate(R.layout.dialog_destination_empty, null)
        builder.setView(layout)

        layout.findViewById<TextView>(R.id.title_text).text = "¿Donde vas?"
        layout.findViewById<TextView>(R.id.title_subtitle).text = "Indícanos tu lugar de bajada"

        // The dialog property is null until onCreateDialog returns, hence the safe call; cancel()
        // runs the dialog's cancel path.
        layout.findViewById<View>(R.id.close_dialog).setOnClickListener { this.dialog?.cancel() }

        isCancelable = true

        return builder.create()
    }
}
