/*
 * Builds the notice from R.layout.dialog_tribute and forwards its button's taps to the listener
 * given to setClickListener.
 */
package cl.solrotec.isci.transportinspector.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import cl.solrotec.isci.transportinspector.R

/**
 * One-time notice on the main screen; its button runs the listener the host set.
 */
class TributoDialog : DialogFragment() {

    private var clickListener: View.OnClickListener? = null

    fun setClickListener(listener: View.OnClickListener) {
        clickListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_tribute, null)
        // A tap before setClickListener does nothing. The dialog does not dismiss itself here, so
        // the listener has to.
        dialogView.findViewById<View>(R.id.button).setOnClickListener { clickListener?.onClick(it) }

        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        // The transparent window lets the layout's own background show instead of the dialog
        // frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }
}
