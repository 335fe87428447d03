/*
 * Starts a Facebook login from the LoginFragment and, once the SDK reports a changed access token,
 * fetches the user's data through FacebookDataManager and passes the resulting session or error on
 * to the listener given to BaseSession. login first stops any tracker left from an earlier call,
 * registers a new AccessTokenTracker and stores it in the companion. It then asks LoginManager for
 * email and public_profile read permissions and saves a preference flag marking that a Facebook
 * login was started. The fragment's loading indicator is shown before the fetch and hidden on
 * either outcome.
 */
package cl.solrotec.isci.transportinspector.auth.facebook

import android.util.Log
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.account.session.BaseSession
import cl.solrotec.isci.transportinspector.account.session.Session
import cl.solrotec.isci.transportinspector.account.session.SessionListener
import cl.solrotec.isci.transportinspector.api.ServerStatus
import cl.solrotec.isci.transportinspector.gamification.ui.LoginFragment
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.login.LoginManager

class FacebookLoginHandler(listener: SessionListener, private val loginFragment: LoginFragment): BaseSession(listener) {
    private val dataManager = FacebookDataManager()

    fun login() {
        Log.d(sessionName, "Login Facebook Account")
        // A new handler is made for each tap, so the last tracker is kept in the companion.
        FacebookLoginHandler.tracker?.stopTracking()
        val tracker = object: AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                Log.d(sessionName, "onCurrentAccessTokenChanged")
                // The tracker stops itself on its first change, so one login gives at most one
                // data fetch, and later token changes do not start another one.
                stopTracking()

                loginFragment.showLoading()
                // Both token arguments are unused because fetchUserData reads the current token
                // itself.
                dataManager.fetchUserData(object: SessionListener {
                    override fun onSessionReady(account: Session) {
                        loginFragment.hideLoading()
                        listener.onSessionReady(account)
                    }

                    override fun onSessionError(error: ServerStatus, loader: String) {
                        loginFragment.hideLoading()
                        listener.onSessionError(error, loader)
                    }
                })
            }
        }

        Log.d(sessionName, "Starting tracker")
        // The tracker is started before the login request so that a token change caused by that
        // request is not missed.
        tracker.startTracking()
        FacebookLoginHandler.tracker = tracker

        LoginManager.getInstance().logInWithReadPermissions(loginFragment, listOf("email", "public_profile"))

        val preferences = TranSappApplication.loadDefaultPreferences()
        // The flag is written as soon as the request is sent, before it is known whether the login
        // succeeds.
        preferences.edit().putBoolean(TranSappApplication.getAppContext().getString(R.string.facebook_log_in), true).apply()
    }

    companion object {
        /**
         * This is shared by every handler instance and holds only the most recently started
         * tracker.
         */
        private var tracker: AccessTokenTracker? = null
    }
}
