/*
 * Runs Google sign-in from a login fragment and reports the outcome to a SessionListener. The
 * constructor builds options that request an ID token for the server client id and the email, plus
 * an auto-managed GoogleApiClient; if that build throws, the instance stays unavailable and signIn
 * does nothing. signIn starts the sign-in activity with request code 6845. The host must forward
 * its activity result to the GoogleSignInResultRelay it passed in, which the constructor binds to
 * this instance. A successful result goes to GoogleUserProvider to fetch user data, while a failed
 * result or a connection failure reports status 2 with the provider name.
 */
package cl.solrotec.isci.transportinspector.auth.google;

import android.content.Intent;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.account.session.SessionListener;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.gamification.ui.LoginFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignIn implements GoogleApiClient.OnConnectionFailedListener {
    private final SessionListener loginPresenter;
    private final LoginFragment fragment;
    private boolean available = true;

    private GoogleApiClient googleApiClient;

    public GoogleSignIn(final SessionListener loginPresenter, LoginFragment fragment, GoogleSignInResultRelay resultRelay) {
        this.loginPresenter = loginPresenter;
        this.fragment = fragment;
        // Until this is set, the relay drops every result.
        resultRelay.owner = this;
        GoogleSignInOptions.Builder signInBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInBuilder.requestIdToken(fragment.getString(R.string.server_client_id));
        signInBuilder.requestEmail();

        GoogleSignInOptions options = signInBuilder.build();

        try {
            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(fragment.getContext());
            // Id 1 lets the activity connect and disconnect the client with its lifecycle, and
            // sends unresolved connection failures to onConnectionFailed.
            apiClientBuilder.enableAutoManage(fragment.getActivity(), 1, this);
            apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, options);
            googleApiClient = apiClientBuilder.build();
        } catch (Exception e) {
            available = false;
        }

    }

    public void signIn() {
        if (!available) return;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // 6845 must match the request code checked in GoogleSignInResultRelay.
        fragment.startActivityForResult(signInIntent, 6845);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        loginPresenter.onSessionError(new ServerStatus(2), "Google");
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            new GoogleUserProvider().fetchUserData(loginPresenter, acct, googleApiClient);
        } else {
            loginPresenter.onSessionError(new ServerStatus(2), "Google");
            // Releases the client from the activity's management before disconnecting it.
            googleApiClient.stopAutoManage(fragment.getActivity());
            googleApiClient.disconnect();
        }
    }

    public static class GoogleSignInResultRelay {
        private GoogleSignIn owner;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 6845) {
                if (owner != null) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    owner.handleSignInResult(result);
                }
            }
        }
    }
}
