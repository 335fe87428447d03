/*
 * Shows a dialog asking which bus service it was, and lists the given service codes so the user
 * can pick one. The caller sets the list with setItems and the receiver with setListener before
 * showing it. onCreateDialog builds the list and passes this dialog to the adapter, and
 * onItemSelected relays the pick and closes the dialog. The items survive recreation through the
 * saved state bundle, but the listener does not.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter;
import cl.solrotec.isci.transportinspector.adapter.dialog.ServiceSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class BusSelectionDialog  extends DialogFragment implements NonNullArrayAdapter.ItemSelectListener<String> {


    /**
     * Service codes to list; set through setItems, or restored from the saved bundle in
     * onCreateDialog.
     */
    private List<String> items;
    /**
     * Held only in memory, so on a recreated fragment it stays null until setListener is called
     * again.
     */
    private NonNullArrayAdapter.ItemSelectListener<String> listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();


        View dialogLayout = inflater.inflate(R.layout.report_dialog_bus_selection, null);
        builder.setView(dialogLayout);
        TextView question = dialogLayout.findViewById(R.id.title_text);
        question.setText("¿Qué servicio fue?");
        // On a recreated fragment setItems has not run, so the list comes from the bundle written
        // in onSaveInstanceState.
        if (items == null && savedInstanceState != null) {
            items = savedInstanceState.getStringArrayList("items");
        }
        NonNullArrayAdapter<String> serviceSelectionListAdapter = new ServiceSelectionAdapter(getContext(),this);
        serviceSelectionListAdapter.setItems(items);
        ListView serviceListView = dialogLayout.findViewById(R.id.list_view);
        serviceListView.setAdapter(serviceSelectionListAdapter);
        dialogLayout.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the dialog without calling onItemSelected, so the listener is
                // not told anything.
                getDialog().cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (items != null) {
            // Copied into an ArrayList because putStringArrayList requires that type, whatever
            // List implementation setItems received.
            outState.putStringArrayList("items", new ArrayList<>(items));
        }
    }

    @Override
    public void onItemSelected(String item) {
        // The listener must be set before any item is picked; with no listener the pick is not relayed.
        Log.d("ReportBusListDialog", item);
        if (listener != null) {
            listener.onItemSelected(item);
        }
        // The dialog closes after each pick, whether or not a listener was set.
        dismiss();
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
    public void setListener(NonNullArrayAdapter.ItemSelectListener<String> listener) {
        this.listener = listener;

    }

}
