// Stand-in for the Facebook SDK's CallbackManager (the SDK's login needs Facebook's servers): takes the
// local sign-in's result and makes its token and profile current.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import standin.signin.LocalSignInActivity;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                if (requestCode != LoginManager.REQUEST_CODE) return false;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String id = data.getStringExtra(LocalSignInActivity.EXTRA_ID);
                    Profile.setCurrentProfile(new Profile(id, data.getStringExtra(LocalSignInActivity.EXTRA_NAME),
                            data.getStringExtra(LocalSignInActivity.EXTRA_EMAIL)));
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(LocalSignInActivity.EXTRA_TOKEN), id));
                }
                return true;
            };
        }
    }
}
