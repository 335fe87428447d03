/*
 * Shows the Facebook and Google sign-in buttons and a terms link, and turns a finished sign-in
 * into a callback to the host activity. Both buttons share one SessionListener: a click disables
 * both buttons and starts the chosen provider, whose result reaches it through onActivityResult. A
 * ready session is stored as current and reported through OnLoginListener, while an error
 * re-enables the buttons.
 */
package cl.solrotec.isci.transportinspector.gamification.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.session.Session;
import cl.solrotec.isci.transportinspector.account.session.SessionListener;
import cl.solrotec.isci.transportinspector.auth.facebook.FacebookLoginHandler;
import cl.solrotec.isci.transportinspector.auth.google.GoogleSignIn;
import cl.solrotec.isci.transportinspector.api.ServerStatus;

/**
 * The host must implement OnLoginListener, which onAttach checks.
 */
public class LoginFragment extends Fragment {

    private OnLoginListener loginListener;

    /**
     * Created in onCreateView; onActivityResult forwards to it and to googleHelper, so results are
     * expected only after the view exists.
     */
    private CallbackManager callbackManager;
    private GoogleSignIn.GoogleSignInResultRelay googleHelper;

    private View loginButton;
    private View googleSignInButton;
    private View loadingLayout;
    private TextView termsView;

    /**
     * Swaps both sign-in buttons for the loading layout; hideLoading reverses it. Both use views
     * found in onCreateView.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        googleSignInButton.setVisibility(View.GONE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        googleSignInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is passed to both the Facebook callback manager and the Google relay.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        googleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails with a ClassCastException naming the context when the host does not
            // implement the interface; AccountActivity does.
            loginListener = (OnLoginListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLoginListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_account_login_fragment, container, false);

        callbackManager = CallbackManager.Factory.create();

        googleHelper = new GoogleSignIn.GoogleSignInResultRelay();

        loginButton = root.findViewById(R.id.login_button);
        googleSignInButton = root.findViewById(R.id.google_signin_button);
        loadingLayout = root.findViewById(R.id.loading_layout);

        termsView = root.findViewById(R.id.terms_and_conditions);
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the terms URL from resources in whatever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_conditions_url)));
                startActivity(i);
            }
        });

        // Shared by both providers, so whichever sign-in finishes reports through the same path.
        SessionListener sessionListener = new SessionListener() {
            @Override
            public void onSessionReady(Session session) {
                Session.setCurrent(session);
                // AccountActivity responds by replacing this fragment with NicknameFragment, or
                // defers that while its state is saved.
                loginListener.onSocialNetworkLogin();
            }

            @Override
            public void onSessionError(ServerStatus error, String message) {
                // Buttons are re-enabled only on error; on success this fragment is replaced.
                loginButton.setClickable(true);
                googleSignInButton.setClickable(true);

                // A 401 status ends in an IllegalStateException; any other error shows a short
                // toast and leaves the buttons usable.
                if (error.getCode() == 401) {
                    throw new IllegalStateException("Point of no return: There is no possible flow for this");
                }
                else {
                    Toast.makeText(TranSappApplication.getAppContext(), "No se pudo iniciar sesión", Toast.LENGTH_SHORT).show();
                }
            }
        };

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before starting, so a second sign-in cannot begin
                // until an error re-enables them.
                loginButton.setClickable(false);
                googleSignInButton.setClickable(false);

                FacebookLoginHandler facebookLoginHandler =
                        new FacebookLoginHandler(sessionListener, LoginFragment.this);

                facebookLoginHandler.login();
            }
        });

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleSignInButton.setClickable(false);
                loginButton.setClickable(false);

                // googleHelper is the relay fed by onActivityResult, which links this sign-in to
                // its result.
                GoogleSignIn googleSignIn = new GoogleSignIn(sessionListener, LoginFragment.this, googleHelper);
                googleSignIn.signIn();
            }
        });

        return root;
    }

    interface OnLoginListener {
        void onSocialNetworkLogin();
    }
}
