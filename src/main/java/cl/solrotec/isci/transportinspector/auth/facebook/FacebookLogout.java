/*
 * Ends a Facebook session when its account is removed: it sets the stored Facebook log-in
 * preference to false and then logs the Facebook SDK out.
 */
package cl.solrotec.isci.transportinspector.auth.facebook;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.session.AccountInfo;
import cl.solrotec.isci.transportinspector.account.session.Session;

import com.facebook.login.LoginManager;

public class FacebookLogout extends Session {

    FacebookLogout(AccountInfo info) {
        super(info);
    }

    @Override
    public void onAccountRemoved() {
        // apply() saves the flag asynchronously, so logOut below does not wait for the write.
        TranSappApplication.loadDefaultPreferences().edit()
                .putBoolean(TranSappApplication.getAppContext().getString(R.string.facebook_log_in), false)
                .apply();
        LoginManager.getInstance().logOut();
    }
}
