package com.evdaro.framework.context.support.profile;

import com.evdaro.framework.core.domain.enums.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfileTest {

    @Test
    void loadingTheServiceManagerSetsTheEnvironmentOfTheProfileManager() throws Exception {
        // no profile anywhere: the environment's name outside PROD
        assertEquals("dev", ProfileManagerFactory.getProfileManager().getProfile());

        ProfileContext.setProfile("blue");
        assertEquals("blue", ProfileContext.getProfile());
        assertEquals("dev", CompletableFuture.supplyAsync(ProfileContext::getProfile).get());
        ProfileContext.removeProfile();

        String[] seen = new String[2];
        Thread other = new Thread(() -> {
            ProfileContext.setProfile("green");
            new ProfileRunnable(() -> seen[0] = ProfileContext.getProfile()).run();
            seen[1] = ProfileContext.getProfile();
        });
        other.start();
        other.join();
        assertEquals("dev", seen[0]);
        assertEquals("dev", seen[1]);
    }

    @Test
    void propertyWinsOverFileAndProductionKeepsAnEmptyProfile(@TempDir File dir) throws Exception {
        File file = new File(dir, "profile");
        Files.write(file.toPath(), "from-file\nignored".getBytes(StandardCharsets.UTF_8));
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
        assertEquals("", production.getProfile());
        DefaultProfileManager test = new DefaultProfileManager();
        test.setEnv(Environment.TEST);
        assertEquals("test", test.getProfile());
    }
}
