/*
 * Starts BootTestApp through CommonWebApplication on a free port with a temporary app base and
 * checks the command-line and environment values, Tomcat's base and document directories, the
 * health page before and after the first check, filter order, trace headers, app info and metrics,
 * then exit and the access log.
 */
package com.evdaro.framework.boot.test;

import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.boot.support.CommonWebApplication;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringBoot2ApplicationTest {

    @Test
    void commonWebApplicationRunsTheAppOnSpringBoot2(@TempDir File base) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("app.base", base.getPath());
        // The two --tag options are expected to be joined as a,b in a system property whose name
        // keeps the dashes.
        ConfigurableApplicationContext context = CommonWebApplication.run(BootTestApp.class, "--server.port=" + port, "--tag=a", "--tag=b");
        assertEquals("a,b", System.getProperty("--tag"));

        EnvironmentResource environment = EnvUtils.getEnvironmentResource();
        assertEquals(String.valueOf(port), environment.getString("sprint.port"));
        // The third argument is the failure message, naming the property the value comes from.
        assertEquals("boot-test-app", environment.getString("name"), "spring.application.name");
        assertEquals(ServerType.SPRING_BOOT, EnvUtils.getContainer().getServerType());
        Tomcat tomcat = ((TomcatWebServer) ((ServletWebServerApplicationContext) context).getWebServer()).getTomcat();
        // Canonical files make the comparison ignore symbolic links and relative parts in the
        // temporary path.
        assertEquals(base.getCanonicalFile(), tomcat.getServer().getCatalinaBase().getCanonicalFile());
        // The host's first child is taken as the app's context; its document base must also be the
        // app base.
        assertEquals(base.getCanonicalFile(), new File(((Context) tomcat.getHost().findChildren()[0]).getDocBase()).getCanonicalFile());

        try (AsyncHttpClient client = Dsl.asyncHttpClient()) {
            String url = "http://127.0.0.1:" + port;
            // Checked right after start, before a health check has stored a result, so the page
            // must answer 503.
            assertEquals(503, client.prepareGet(url + "/healthcheck.html").execute().get().getStatusCode(), "before the first health check");
            long end = System.currentTimeMillis() + 15_000;
            while (client.prepareGet(url + "/healthcheck.html").execute().get().getStatusCode() != 200 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("<div>i'm ok!</div>", client.prepareGet(url + "/healthcheck.html").execute().get().getResponseBody());

            // Waits at most 5 seconds for the answer.
            Response hello = client.prepareGet(url + "/hello?name=bob").addHeader("force", "true").execute().get(5, TimeUnit.SECONDS);
            assertEquals("{\"msg\":\"success\",\"code\":0,\"data\":\"hello bob\"}", hello.getResponseBody());
            // First has order 1 and Second order 2, so First appends first.
            assertEquals("First,Second", hello.getHeader("X-Filters"));
            // The traceId and encrypted-traceid headers must carry the same value.
            assertEquals(hello.getHeader("traceId"), hello.getHeader("encrypted-traceid"));
            assertEquals("First", client.prepareGet(url + "/other").execute().get().getHeader("X-Filters"));
            assertEquals("boot-test-app", Jsons.toJsonObject(client.prepareGet(url + "/_/appinfo").execute().get().getResponseBody()).getString("name"));
            // Expects a count of 1, so no other hello call may come before this point.
            assertTrue(client.prepareGet(url + "/_/metrics").execute().get().getResponseBody().contains("http.server.Count{methodName=HelloController.hello}=1"));
        }

        assertEquals(3, CommonWebApplication.exit(context, (ExitCodeGenerator) () -> 3));
        assertFalse(context.isActive());
        // The log directory comes from sprint.logs rather than from a fixed path.
        File[] logs = new File(environment.getString("sprint.logs")).listFiles();
        String accessLog = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(accessLog.matches("(?s).*127\\.0\\.0\\.1 - - \\[[^]]+] \"GET /hello\\?name=bob HTTP/1\\.1\" 200 \\d+.*"), accessLog);
    }
}
