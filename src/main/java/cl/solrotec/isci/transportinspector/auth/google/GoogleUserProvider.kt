/*
 * Builds an AccountInfo tagged GOOGLE from a signed-in Google account, wraps it with the API
 * client in a GoogleSignOut, and hands that to the listener as the ready session.
 */
package cl.solrotec.isci.transportinspector.auth.google

import android.util.Log
import cl.solrotec.isci.transportinspector.account.session.AccountInfo
import cl.solrotec.isci.transportinspector.account.session.SessionListener
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.GoogleApiClient

class GoogleUserProvider {

    fun fetchUserData(listener: SessionListener, account: GoogleSignInAccount, mGoogleApiClient: GoogleApiClient) {
        Log.d(TAG, "getUserData")
        // Each missing account field becomes an empty string, so AccountInfo gets no nulls from
        // these values.
        val token = account.idToken ?: ""
        val name = account.displayName ?: ""
        val email = account.email ?: ""
        val id = account.id ?: ""
        val photoUrl = account.photoUrl?.toString() ?: ""
        val user = AccountInfo(token, id, "GOOGLE", name, email, photoUrl)
        val signOut = GoogleSignOut(user, mGoogleApiClient)
        listener.onSessionReady(signOut)
    }

    companion object {
        private val TAG = "GoogleDataManager"
    }
}
