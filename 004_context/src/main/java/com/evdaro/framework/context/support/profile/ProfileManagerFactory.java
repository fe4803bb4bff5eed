/*
 * Hands out one shared ProfileManager, taken from the service loader's default or else a directly
 * built DefaultProfileManager. initProfileManager also passes the environment to it when it is
 * that default implementation, which enables its environment-based fallbacks.
 */
package com.evdaro.framework.context.support.profile;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.service.profile.ProfileManager;

public class ProfileManagerFactory {
    private static volatile ProfileManager instance;

    public static ProfileManager initProfileManager(Environment env) {
        ProfileManager profileManager = getProfileManager();
        if (profileManager instanceof DefaultProfileManager) {
            ((DefaultProfileManager) profileManager).setEnv(env);
        }
        return profileManager;
    }
    public static ProfileManager getProfileManager() {
        if (null == instance) {
            instance = ServiceLoader.load(ProfileManager.class).getDefault();
        }
        if (null == instance) {
            instance = new DefaultProfileManager();
        }
        return instance;
    }
}
