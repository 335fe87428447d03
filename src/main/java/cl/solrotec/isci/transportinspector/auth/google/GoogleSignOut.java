/*
 * Signs the user out of Google when the session's account is removed, using the GoogleApiClient
 * given at construction.
 */
package cl.solrotec.isci.transportinspector.auth.google;

import android.os.Bundle;

import cl.solrotec.isci.transportinspector.account.session.AccountInfo;
import cl.solrotec.isci.transportinspector.account.session.Session;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignOut extends Session {
    private final GoogleApiClient apiClient;

    GoogleSignOut(AccountInfo info, GoogleApiClient apiClient) {
        super(info);
        this.apiClient = apiClient;
    }

    @Override
    public void onAccountRemoved() {
        // Signing out needs a connected client. A connected one signs out and disconnects now, a
        // connecting one defers both to onConnected, and a disconnected one does nothing.
        if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient);
            apiClient.disconnect();
        } else if (apiClient.isConnecting()) {
            // Sign out once the pending connection is established.
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    Auth.GoogleSignInApi.signOut(apiClient);
                    apiClient.disconnect();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
        }
    }
}
