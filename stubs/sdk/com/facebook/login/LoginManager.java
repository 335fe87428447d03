// Stand-in for the Facebook SDK's LoginManager (the SDK's login needs Facebook's servers): a login opens
// the local sign-in confirmation; its result comes back through the fragment's CallbackManager.
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.Collection;

import standin.signin.LocalSignInActivity;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // The permissions are ignored here; the SDK asks the user for them.
        fragment.startActivityForResult(LocalSignInActivity.createIntent(fragment.requireContext(), "Facebook"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
