// Stand-in for the Facebook SDK's Profile: the signed-in account's profile.
// No profile exists until a test's own call sets one (setCurrentProfile).
package com.facebook;

public class Profile {

    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    /**
     * Without a token there is no profile. With one, there is no sign-in service to ask, so the
     * current profile stays as it is.
     */
    public static void fetchProfileForCurrentAccessToken() {
        if (null == AccessToken.getCurrentAccessToken()) {
            setCurrentProfile(null);
        }
    }
}
