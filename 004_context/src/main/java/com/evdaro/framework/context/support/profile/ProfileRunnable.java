package com.evdaro.framework.context.support.profile;

public class ProfileRunnable implements Runnable {

    private Runnable delegate;

    private String profile;

    public ProfileRunnable(Runnable delegate) {
        this.delegate = delegate;
        // Captured on the creating thread, applied on the thread that runs the delegate
        this.profile = ProfileContext.getProfile();
    }

    @Override
    public void run() {
        ProfileContext.setProfile(profile);
        try {
            delegate.run();
        } finally {
            // Cleared, not restored, so a pooled thread falls back to the manager's profile, not
            // this one.
            ProfileContext.removeProfile();
        }
    }
}
