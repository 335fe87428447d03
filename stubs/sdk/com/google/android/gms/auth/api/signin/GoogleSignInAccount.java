// Stand-in for Google Sign-In's account (Play services are not served and sign-in needs Google's servers):
// the local identity the user confirmed; it has no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String givenName;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String displayName, String givenName, String email, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
