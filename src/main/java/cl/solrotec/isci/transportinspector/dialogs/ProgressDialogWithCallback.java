/*
 * Spinner progress dialog whose message comes from a string resource, with an extra dismiss method
 * that runs a callback after closing.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogWithCallback extends ProgressDialog {

    /**
     * Starts as a no-op so that dismissWithCallback needs no null check; nothing in this class
     * replaces it.
     */
    private DismissListener dismissCallback = new DismissListener() {
        @Override
        public void onDismiss() { }
    };

    public interface DismissListener {
        void onDismiss();
    };

    public ProgressDialogWithCallback(Context context, int resId, boolean cancelable) {
        super(context);

        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setMessage(context.getString(resId));
        setMax(100);
        // cancelable controls only touches outside the dialog; cancelling with the back key keeps
        // ProgressDialog's default.
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * A plain dismiss() skips the callback; only this method runs it, and it does so after the
     * dialog is closed.
     */
    public void dismissWithCallback() {
        super.dismiss();
        dismissCallback.onDismiss();
    }
}
