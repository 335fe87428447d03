// Stand-in for the Facebook SDK's AccessToken (the SDK's login needs Facebook's servers): the token of the
// local sign-in; changing the current token tells the started AccessTokenTrackers.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        // Unlike the SDK, fires even when unchanged.
        AccessTokenTracker.notifyTrackers(old, accessToken);
    }
}
