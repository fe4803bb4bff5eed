/*
 * Checks the framework's own endpoints as served through WebTestServer: the health check page, app
 * info, class version and jar lookups, and metrics. It also checks that a request whose X-Real-IP
 * or forwarding header names an outside address is refused with 404. One server is started for the
 * whole class and shared by both tests, so the health state set by the first test stays for later
 * requests.
 */
package com.evdaro.framework.web;

import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.web.WebTestServer.Reply;
import com.evdaro.framework.web.utils.WebUtils;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.DispatcherServlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestHandlerTest {

    private static WebTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebTestServer.testWebApp();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void intranetRequestsGetTheFrameworkHandlers() throws Exception {
        // The page answers 503 until a health check has run. The check is then run directly
        // through the default registry with the current container, and after that the page gives
        // 200 and its fixed body.
        assertEquals(503, server.get("/healthcheck.html").status, "no health check has run yet");
        ServiceLoader.load(HealthCheckerRegistry.class).getDefault().healthCheck(EnvUtils.getContainer());
        Reply health = server.get("/healthcheck.html");
        assertEquals(200, health.status);
        assertEquals("<div>i'm ok!</div>", health.body);

        JsonObject appInfo = Jsons.toJsonObject(server.get("/_/appinfo").body);
        assertEquals("web-test", appInfo.getString("name"));
        assertEquals("SERVER_TOMCAT", appInfo.getString("sprint.container.type"));
        assertEquals("SERVER_TOMCAT", appInfo.getString("serverType"), "the container's own properties");
        assertTrue(((Map<?, ?>) appInfo.get("server")).containsKey("port"));
        assertTrue(((Map<?, ?>) appInfo.get("server")).containsKey("clientIP"));

        String springVersion = DispatcherServlet.class.getPackage().getImplementationVersion();
        assertEquals(springVersion, server.get("/_/version?class=org.springframework.web.servlet.DispatcherServlet").body);
        assertEquals("ClassNotFound: &lt;none&gt;", server.get("/_/version?class=%3Cnone%3E").body);
        assertEquals("", server.get("/_/version").body);
        // Jar info maps each jar file name to its version, so the spring-webmvc entry is keyed and
        // valued by the same version read from DispatcherServlet's package.
        assertEquals(springVersion, Jsons.toJsonObject(server.get("/_/jarinfo").body).getString("spring-webmvc-" + springVersion + ".jar"));
        assertTrue(server.get("/_/metrics").body.contains("counters:"));
    }

    @Test
    void outsideAddressesArePassedOnToTheApp() throws Exception {
        assertEquals(404, server.get("/_/appinfo", "X-Real-IP", "8.8.8.8").status);
        assertEquals(404, server.get("/_/appinfo", "X-Forwarded-For", "8.8.8.8, 10.0.0.1").status);
        assertEquals(200, server.get("/_/appinfo", "X-Forwarded-For", "10.0.0.1, 8.8.8.8").status);
        assertEquals(200, server.get("/_/appinfo", "X-Real-IP", "192.168.1.2").status);
        assertFalse(WebUtils.isIntranet(request("8.8.8.8", "10.0.0.1")), "a header from an outside peer");
        // With neither a peer nor a header, getRemoteAddr returns null and isIntranet answers
        // false.
        assertFalse(WebUtils.isIntranet(request(null, null)), "no address at all");
    }

    /**
     * Builds a request from a dynamic proxy: getRemoteAddr returns peer, getHeader("X-Real-IP")
     * returns realIp, and a lookup of any other header returns null.
     */
    private static HttpServletRequest request(String peer, String realIp) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? peer : "X-Real-IP".equals(args[0]) ? realIp : null);
    }
}
