/*
 * Shows a custom dialog built from the dialog_city_zone_error layout on a transparent window, with
 * a single button that forwards its clicks to clickListener.
 */
package cl.solrotec.isci.transportinspector.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import cl.solrotec.isci.transportinspector.R

class CityZoneErrorDialog : DialogFragment() {

    /**
     * The listener is read at click time, so it can be set after the dialog is shown. When it is
     * null the button does nothing, and this code never dismisses the dialog itself.
     */
    var clickListener: View.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(context)

        // Needs an attached activity, because the !! throws if the fragment has none.
        val layoutInflater: LayoutInflater = activity!!.layoutInflater
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_city_zone_error, null)

        val button: View = dialogView.findViewById(R.id.button)
        button.setOnClickListener({
            this.clickListener?.onClick(it)
        })

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        val window = dialog.window
        // The transparent background lets only the layout's own shape show, without the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
