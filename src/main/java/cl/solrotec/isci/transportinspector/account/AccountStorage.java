/*
 * Persists the logged-in account in the app's default SharedPreferences and restores it at start.
 * saveAccount and saveNickname write what AccountManager gets at login. loadAccount reads the
 * values back and, if a token or id is present, logs in again through
 * AccountManager.loginWithToken. clearAccount writes back the same defaults loadAccount reads
 * with, so a later load reports no user.
 */
package cl.solrotec.isci.transportinspector.account;

import android.content.SharedPreferences;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.session.AccountInfo;
import cl.solrotec.isci.transportinspector.account.session.Session;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserListener;

public class AccountStorage {
    private final SharedPreferences prefs;

    public AccountStorage() {
        // Each instance reads the same default preferences, so separate instances see the same
        // stored values.
        prefs = TranSappApplication.loadDefaultPreferences();
    }

    private void saveBip(String bipNumber) {
        prefs.edit().putString("Gamification Saved Bip", bipNumber).apply();
    }

    public void loadAccount(UserListener listener) {
        String type, nick, name, uri, id, token;

        type = prefs.getString("SocialAccountLoaderManager.ACCOUNT_TYPE", "SocialAccountLoaderManager.ACCOUNT_TYPE_NULL");
        nick = prefs.getString("Gamification Saved Nickname", "");
        name = prefs.getString("SocialAccountLoaderManager.ACCOUNT_NAME", "");
        uri = prefs.getString("SocialAccountLoaderManager.ACCOUNT_URI", "");
        id = prefs.getString("SocialAccountLoaderManager.ACCOUNT_ID", "");
        token = prefs.getString("SocialAccountLoaderManager.USER_TOKEN", "");

        // A token or an id alone is enough to try a restore. With both empty, onUserLoaded(null)
        // is called without any request.
        if (!token.isEmpty() || !id.isEmpty()) {
            // This session's onAccountRemoved does nothing, so a failed restore leaves the stored
            // values in place.
            Session sess = new Session(new AccountInfo("", id, type, name, "", uri)) {
                @Override
                public void onAccountRemoved() {

                }
            };
            AccountManager.loginWithToken(listener, nick, sess, token, id);
        } else {
            listener.onUserLoaded(null);
        }
    }

    public void clearAccount() {
        // Each put uses its own editor and apply, and apply writes to disk asynchronously.
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_TYPE", "SocialAccountLoaderManager.ACCOUNT_TYPE_NULL").apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_NAME", "").apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_URI", "").apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_ID", "").apply();
        prefs.edit().putString("SocialAccountLoaderManager.USER_TOKEN", "").apply();

        prefs.edit().putString("Gamification Saved Nickname", "").apply();
        prefs.edit().putString("Gamification Saved Bip", "").apply();
    }

    public void saveAccount(Session sessionInfo, String nick, String token, String bip) {
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_TYPE", sessionInfo.type).apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_NAME", sessionInfo.getInfo().getName()).apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_URI", sessionInfo.getInfo().getUri()).apply();
        prefs.edit().putString("SocialAccountLoaderManager.ACCOUNT_ID", sessionInfo.getInfo().getId()).apply();
        prefs.edit().putString("SocialAccountLoaderManager.USER_TOKEN", token).apply();

        saveNickname(nick);
        saveBip(bip);
    }

    public void saveNickname(String nick) {
        // Null is stored as "", the same default that loadAccount reads for a missing nickname.
        if (nick == null)
            nick = "";

        prefs.edit().putString("Gamification Saved Nickname", nick).apply();
    }
}
