// Stand-in for the Facebook SDK's Profile (the SDK's login needs Facebook's servers): the local identity
// signed in; it has no picture.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;
    final String email;

    Profile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this(id, name, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Always Uri.EMPTY; the real SDK returns a picture URI.
     */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.EMPTY;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
