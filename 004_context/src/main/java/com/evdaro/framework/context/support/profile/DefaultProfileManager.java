/*
 * Resolves the application's profile string once at construction, from environment variables,
 * system properties and profile files. A later setEnv may fill an empty profile from a classpath
 * resource. getProfile then falls back to the lowercase environment name outside production, so
 * callers get a non-empty profile whenever the environment is known and is not PROD.
 */
package com.evdaro.framework.context.support.profile;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ProfileManager.class, name = "default")
class DefaultProfileManager implements ProfileManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProfileManager.class);
    private static final String PROFILE_ENV_KEY = "app.profilev1";
    private static final String PROFILE_ENV_FILE_KEY = "app.profile.file.path";
    private static final String DEFAULT_PROFILE_FILE = "/tmp/app.profile";
    private static final String CONFIG_PROFILE_FILE = "app.profile";

    private Environment env;
    private String profile;

    public DefaultProfileManager() {
        // Sources are tried in a fixed order and the first non-empty one wins: the app.profilev1
        // variable, the same-named system property, the file named by the app.profile.file.path
        // variable, the file named by that system property, then /tmp/app.profile.
        String profile = System.getenv(PROFILE_ENV_KEY);
        if (Strings.isNullOrEmpty(profile)) {
            profile = System.getProperty(PROFILE_ENV_KEY);
        }

        String profileFile = System.getenv(PROFILE_ENV_FILE_KEY);
        if (Strings.isNullOrEmpty(profile)) {
            profile = getFileProfile(profileFile);
        }

        if (Strings.isNullOrEmpty(profile)) {
            profileFile = System.getProperty(PROFILE_ENV_FILE_KEY);
            profile = getFileProfile(profileFile);
        }
        if (Strings.isNullOrEmpty(profile)) {
            profile = getFileProfile(DEFAULT_PROFILE_FILE);
        }
        if (Strings.isNullOrEmpty(profile)) {
            LOGGER.warn("未找到 profile, 将使用空 profile");
            // Ending with an empty string keeps profile non-null after construction, and setEnv
            // and getProfile treat empty as unset.
            profile = "";
        }
        this.profile = profile;
    }

    /**
     * Returns null for an empty path or a file that does not exist, and otherwise the file's first
     * UTF-8 line. An unreadable file stops construction with a RuntimeException instead of falling
     * through to the next source.
     */
    private static String getFileProfile(String filePath) {
        if (Strings.isNullOrEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        try {
            // An empty file yields null here, so the caller moves on to the next source.
            String profile = Files.readFirstLine(file, StandardCharsets.UTF_8);
            if (!Strings.isNullOrEmpty(profile)) {
                LOGGER.warn("使用 {} 文件 profile {}", filePath, profile);
            }
            return profile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setEnv(Environment env) {
        this.env = env;
        // The classpath app.profile is read only when nothing was found at construction and the
        // environment is not PROD; a null env counts as non-PROD here.
        if ((null == profile || profile.isEmpty()) && env != Environment.PROD) {
            // 尝试从配置文件获取profile
            URL resource = DefaultProfileManager.class.getClassLoader().getResource(CONFIG_PROFILE_FILE);
            if (null != resource) {
                // read through the URL, which also serves a file inside a jar or under a path
                // with spaces
                try {
                    profile = Resources.asCharSource(resource, StandardCharsets.UTF_8).readFirstLine();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public String getProfile() {
        if (env == null) {
            // 触发一次环境变量设置
            ServiceLoader.load(ServiceManager.class).getDefault();
        }
        // Example: with the profile empty and env DEV this returns "dev", while with env PROD or
        // still null it returns the stored profile, which may be empty.
        if ((Strings.isNullOrEmpty(profile)) && env != Environment.PROD && env != null) {
            // 非生产环境，统一使用环境名作为 profile
            return env.name().toLowerCase();
        }
        return profile;
    }
}
