// Stand-in for Google Sign-In (Play services are not served and sign-in needs Google's servers): the
// sign-in intent opens the local sign-in confirmation, and its result becomes the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import standin.signin.LocalSignInActivity;

public final class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return LocalSignInActivity.createIntent(client.getContext(), "Google");
    }

    /** A cancelled sign-in (no identity in the data) is a failed result. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(LocalSignInActivity.EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(LocalSignInActivity.EXTRA_ID),
                data.getStringExtra(LocalSignInActivity.EXTRA_NAME),
                data.getStringExtra(LocalSignInActivity.EXTRA_GIVEN_NAME),
                data.getStringExtra(LocalSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(LocalSignInActivity.EXTRA_TOKEN)));
    }

    /** The local sign-in keeps no session, so there is nothing to end. */
    public void signOut(GoogleApiClient client) {
    }
}
