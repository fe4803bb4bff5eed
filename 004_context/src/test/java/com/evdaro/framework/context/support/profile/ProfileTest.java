/*
 * Checks how the profile is resolved. The factory's manager falls back to the environment name.
 * ProfileContext holds a per-thread override that ProfileRunnable carries over from the thread
 * that created it. DefaultProfileManager prefers a system property over a profile file and gives
 * an empty profile in PROD. A profile file on the class path of the manager's own loader is read
 * even from a folder whose path holds a space.
 */
package com.evdaro.framework.context.support.profile;

import com.evdaro.framework.core.domain.enums.Environment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfileTest {

    @Test
    void loadingTheServiceManagerSetsTheEnvironmentOfTheProfileManager() throws Exception {
        // no profile anywhere: the environment's name outside PROD
        assertEquals("dev", ProfileManagerFactory.getProfileManager().getProfile());

        ProfileContext.setProfile("blue");
        assertEquals("blue", ProfileContext.getProfile());
        // The override is not seen on a common-pool thread, which still gets the default dev.
        assertEquals("dev", CompletableFuture.supplyAsync(ProfileContext::getProfile).get());
        // Removing the override keeps blue from leaking into later work on this thread.
        ProfileContext.removeProfile();

        // The two-slot array lets the lambda hand its results back, and join makes those writes
        // visible to the test thread before the assertions.
        String[] seen = new String[2];
        Thread other = new Thread(() -> {
            ProfileContext.setProfile("green");
            // The runnable is made after green is set, so the wrapped task sees green; seen[1] is
            // expected to be dev, so after run this thread no longer holds green.
            new ProfileRunnable(() -> seen[0] = ProfileContext.getProfile()).run();
            seen[1] = ProfileContext.getProfile();
        });
        other.start();
        other.join();
        assertEquals("green", seen[0], "the creating thread's profile");
        assertEquals("dev", seen[1]);
    }

    @Test
    void propertyWinsOverFileAndProductionKeepsAnEmptyProfile(@TempDir File dir) throws Exception {
        File file = new File(dir, "profile");
        // Only the first line of the file is expected to count as the profile.
        Files.write(file.toPath(), "from-file\nignored".getBytes(StandardCharsets.UTF_8));
        // The property points the manager at the file; both properties are cleared in finally so
        // later managers and tests read the defaults.
        System.setProperty("app.profile.file.path", file.getPath());
        try {
            assertEquals("from-file", new DefaultProfileManager().getProfile());
            System.setProperty("app.profilev1", "from-property");
            assertEquals("from-property", new DefaultProfileManager().getProfile());
        } finally {
            System.clearProperty("app.profilev1");
            System.clearProperty("app.profile.file.path");
        }

        DefaultProfileManager production = new DefaultProfileManager();
        production.setEnv(Environment.PROD);
        // With no file or property in effect, PROD gives an empty string while TEST gives its own
        // name in lower case.
        assertEquals("", production.getProfile());
        DefaultProfileManager test = new DefaultProfileManager();
        test.setEnv(Environment.TEST);
        assertEquals("test", test.getProfile());
    }

    @Test
    void theClassPathProfileIsReadThroughItsUrl(@TempDir File dir) throws Exception {
        // A folder name with a space gives a percent-encoded URL for the profile resource, which
        // the read must cope with.
        File folder = new File(dir, "with space");
        assertTrue(folder.mkdir());
        Files.write(new File(folder, "app.profile").toPath(), "from-class-path".getBytes(StandardCharsets.UTF_8));
        List<URL> path = new ArrayList<>();
        // Rebuilds the test class path as URLs and appends the folder, so the new loader finds
        // both the framework classes and app.profile.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        path.add(folder.toURI().toURL());
        // the manager reads the class path of its own loader
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> type = loader.loadClass(DefaultProfileManager.class.getName());
            Class<?> env = loader.loadClass(Environment.class.getName());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object manager = constructor.newInstance();
            Method setEnv = type.getMethod("setEnv", env);
            setEnv.setAccessible(true);
            // The TEST constant must come from the new loader's Environment class, because the one
            // imported here is a different type to that loader.
            setEnv.invoke(manager, env.getField("TEST").get(null));
            Method getProfile = type.getMethod("getProfile");
            getProfile.setAccessible(true);
            assertEquals("from-class-path", getProfile.invoke(manager));
        }
    }
}
