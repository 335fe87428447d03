/*
 * Spinner dialog showing the loading_data string, built on ProgressDialogWithCallback with taps
 * outside it allowed to cancel it.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.content.Context;

import cl.solrotec.isci.transportinspector.R;

public class LoadingDialog extends ProgressDialogWithCallback {

    public LoadingDialog(Context context) {
        super(context, R.string.loading_data, true);
    }
}
