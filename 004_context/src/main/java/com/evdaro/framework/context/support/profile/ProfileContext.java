/*
 * Keeps a profile name per thread; each thread's first read takes the profile manager's value.
 */
package com.evdaro.framework.context.support.profile;

public class ProfileContext {

    private static final ThreadLocal<String> PROFILE = ThreadLocal.withInitial(() ->
            ProfileManagerFactory.getProfileManager().getProfile()
    );

    public static String getProfile() {
        return PROFILE.get();
    }

    public static void setProfile(String profile) {
        PROFILE.set(profile);
    }

    public static void removeProfile() {
        // The next getProfile on this thread reads the manager's profile again.
        PROFILE.remove();
    }
}
