/*
 * Deploys an empty webapp on an embedded Tomcat so the container runs
 * CommonWebApplicationInitializer, then checks that with health-file checking on,
 * /healthcheck.html answers 503 until the webapp holds a healthcheck.html and a health check has
 * run again.
 */
package com.evdaro.framework.boot.test;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.boot.support.CommonWebApplicationInitializer;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServletContainerTest {

    @Test
    void servletContainerRunsTheInitializerAndTheHealthFileDecides(@TempDir File dir) throws Exception {
        // Set before Tomcat starts so the initializer sees it.
        System.setProperty("healthfile.check.enable", "true");
        File webapp = new File(dir, "webapp");
        assertTrue(webapp.mkdir());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        // Port 0 lets the system choose; the real port is read from the connector after start.
        tomcat.setPort(0);
        // Creates the default connector, which the server needs to accept HTTP requests.
        tomcat.getConnector();
        tomcat.addWebapp("", webapp.getPath());
        tomcat.start();
        try (AsyncHttpClient client = Dsl.asyncHttpClient()) {
            assertTrue(CommonWebApplicationInitializer.isStarted());
            assertEquals(ServerType.SERVER_TOMCAT, EnvUtils.getContainer().getServerType());
            String health = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/healthcheck.html";
            HealthCheckerRegistry registry = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();

            // Runs the checks now so the following request sees fresh results.
            registry.healthCheck(EnvUtils.getContainer());
            assertEquals(503, client.prepareGet(health).execute().get().getStatusCode(), "no healthcheck.html in the webapp");
            // An empty file is enough to turn the answer to 200 once the checks run again.
            Files.write(new File(webapp, "healthcheck.html").toPath(), new byte[0]);
            registry.healthCheck(EnvUtils.getContainer());
            assertEquals(200, client.prepareGet(health).execute().get().getStatusCode());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
