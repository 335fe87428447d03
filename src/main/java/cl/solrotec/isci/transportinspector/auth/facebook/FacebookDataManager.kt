/*
 * Fetches the signed-in Facebook user's id, name and email through an asynchronous Graph "me"
 * request and turns the reply into an AccountInfo wrapped in a FacebookLogout session.
 * fetchUserData builds the request with the current access token and hands it a UserDataCallback.
 * The callback later reports either onSessionReady, or onSessionError with ServerStatus(2) when
 * the reply cannot be read, to the SessionListener passed in.
 */
package cl.solrotec.isci.transportinspector.auth.facebook

import android.os.Bundle
import android.util.Log
import cl.solrotec.isci.transportinspector.account.session.AccountInfo
import cl.solrotec.isci.transportinspector.account.session.SessionListener
import cl.solrotec.isci.transportinspector.api.ServerStatus
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import org.json.JSONException
import org.json.JSONObject

class FacebookDataManager {
    companion object {
        private const val TAG = "FacebookDataManager"
    }

    fun fetchUserData(listener: SessionListener) {
        Log.d(TAG, "getUserData")

        // The callback keeps this token as read now, so the user id and token string come from
        // this moment and are not read again when the reply arrives.
        val token = AccessToken.getCurrentAccessToken()
        val request: GraphRequest = GraphRequest.newMeRequest(token, UserDataCallback(token, listener))

        val parameters = Bundle()
        // The reply is limited to these three fields, and onCompleted reads name and email from
        // it.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters

        // Returns at once, and the outcome is delivered only through UserDataCallback.onCompleted.
        request.executeAsync()
    }

    private class UserDataCallback(
            private val accessToken: AccessToken,
            private val listener: SessionListener): GraphRequest.GraphJSONObjectCallback {
        /**
         * The result parameter is ignored, and every field is read from response.jsonObject
         * instead.
         */
        override fun onCompleted(result: JSONObject?, response: GraphResponse) {
            try {
                val profile = Profile.getCurrentProfile()
                        ?: Profile(accessToken.userId, null, null, null, null, null)

                // getString throws JSONException if the field is absent, and a null jsonObject
                // throws NullPointerException, so both end in onSessionError below.
                val email: String = response.jsonObject.getString("email")
                val name: String = response.jsonObject.getString("name")
                // A current profile that is not loaded yet is replaced by one built from the
                // token's user id.
                val profilePicture: String = profile.getProfilePictureUri(200, 200).toString()
                val token: String = accessToken.token
                val accountID: String = accessToken.userId

                val account = AccountInfo(
                        token,
                        accountID,
                        "FACEBOOK",
                        name,
                        email,
                        profilePicture
                )
                
                val session = FacebookLogout(account)
                listener.onSessionReady(session)
            } catch (ex: JSONException) {
                // JSON and null failures are reported the same way, with status code 2 and the
                // loader label "Facebook".
                listener.onSessionError(ServerStatus(2), "Facebook")
                Log.e(TAG, ex.message ?: "null message")
            } catch (ex: NullPointerException) {
                listener.onSessionError(ServerStatus(2), "Facebook")
                Log.e(TAG, ex.message ?: "null message")
            }
        }
    }
}
