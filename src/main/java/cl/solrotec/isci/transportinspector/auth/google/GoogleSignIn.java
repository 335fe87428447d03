package cl.solrotec.isci.transportinspector.auth.google;

import android.content.Intent;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.account.session.SessionListener;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.gamification.ui.LoginFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.d;

/**
 * Wraps the Google sign-in flow for a LoginFragment; connection failures and rejected sign-ins go
 * to the SessionListener as ServerStatus(2) errors tagged "Google".
 */
public class GoogleSignIn implements d.c {
    private final SessionListener loginPresenter;
    private final LoginFragment fragment;
    private boolean available = true;

    private d googleApiClient;

    public GoogleSignIn(final SessionListener loginPresenter, LoginFragment fragment, GoogleSignInResultRelay resultRelay) {
        this.loginPresenter = loginPresenter;
        this.fragment = fragment;
        // Registers this instance with the relay so results reaching the fragment's
        // onActivityResult can be routed back here.
        resultRelay.owner = this;
        GoogleSignInOptions.a signInBuilder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        signInBuilder.a(fragment.getString(R.string.server_client_id));
        signInBuilder.b();

        GoogleSignInOptions options = signInBuilder.a();

        // If the client cannot be built, the instance stays usable but signIn becomes a no-op.
        try {
            d.a apiClientBuilder = new d.a(fragment.getContext());
            apiClientBuilder.a(fragment.getActivity(), 1, this);
            apiClientBuilder.a(com.google.android.gms.auth.a.a.e, options);
            googleApiClient = apiClientBuilder.a();
        } catch (Exception e) {
            available = false;
        }

    }

    public void signIn() {
        if (!available) return;
        Intent signInIntent = com.google.android.gms.auth.a.a.f.a(googleApiClient);
        // The request code 6845 must match the one checked in
        // GoogleSignInResultRelay.onActivityResult.
        fragment.startActivityForResult(signInIntent, 6845);
    }

    @Override
    public void a(com.google.android.gms.common.b connectionResult) {
        loginPresenter.onSessionError(new ServerStatus(2), "Google");
    }

    private void handleSignInResult(com.google.android.gms.auth.api.signin.d result) {
        if (result.b()) {
            GoogleSignInAccount acct = result.a();

            new GoogleUserProvider().fetchUserData(loginPresenter, acct, googleApiClient);
        } else {
            loginPresenter.onSessionError(new ServerStatus(2), "Google");
            // On failure the client is detached from the activity and disconnected, so a later
            // signIn starts from a fresh connection.
            googleApiClient.a(fragment.getActivity());
            googleApiClient.b();
        }
    }

    /**
     * Forwards activity results to the owning GoogleSignIn; results arriving before an owner is
     * set are dropped.
     */
    public static class GoogleSignInResultRelay {
        private GoogleSignIn owner;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results for the sign-in request code are handled; others pass through
            // untouched.
            if (requestCode == 6845) {
                if (owner != null) {
                    com.google.android.gms.auth.api.signin.d result = com.google.android.gms.auth.a.a.f.a(data);
                    owner.handleSignInResult(result);
                }
            }
        }
    }
}
