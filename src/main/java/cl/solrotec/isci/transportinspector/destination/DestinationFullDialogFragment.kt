package cl.solrotec.isci.transportinspector.destination

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.StopAdapter
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop

/**
 * Lists stops to pick as destination; stops, routes and listener must be set before the dialog is
 * created, as they are read only then. A recreated dialog keeps its stops, and the new panel sets
 * itself as listener.
 */
class DestinationFullDialogFragment: DialogFragment() {

    var stops: List<Stop> = emptyList()
    var routes: List<Route> = emptyList()
    var listener: StopAdapter.StopListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.getParcelableArrayList<Stop>("stops")?.let { stops = it }
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val layout = inflater.inflate(R.layout.dialog_destination_full, null)
        builder.setView(layout)

        layout.findViewById<TextView>(R.id.title_text).text = "¿Donde vas?"
        layout.findViewById<TextView>(R.id.title_subtitle).text = "Indícanos tu lugar de bajada"

        layout.findViewById<View>(R.id.close_dialog).setOnClickListener { this.dialog?.cancel() }

        isCancelable = true

        val stopList = layout.findViewById<RecyclerView>(R.id.list_view)
        stopList.layoutManager = LinearLayoutManager(layout.context)
        stopList.adapter =
            StopAdapter(stops, routes, object : StopAdapter.StopListener {

                // Dismisses the dialog first, then forwards the chosen stop to the outer
                // listener, which may be null.
                override fun onStopSelected(stop: Stop) {
                    this@DestinationFullDialogFragment.dismiss()
                    this@DestinationFullDialogFragment.listener?.onStopSelected(stop)
                }
            })

        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("stops", ArrayList(stops))
    }
}
