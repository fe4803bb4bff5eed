/*
 * Starts FluxTestApp with Spring Boot on a random port and sends requests through AsyncHttpClient.
 * It checks that WebFlux behaves as the servlet tests do: container detection, framework endpoints
 * limited to the intranet, the ResponseResult envelope with JSONP and trace headers, error
 * replies, and metrics keyed by path. The context and client are shared by all the class's tests
 * and closed after them.
 */
package com.evdaro.framework.webflux;

import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

import reactor.core.publisher.Mono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebFluxApplicationTest {

    private static ConfigurableApplicationContext context;
    private static AsyncHttpClient client;
    private static String url;

    @BeforeAll
    static void start() {
        // "--server.port=0" picks a free port; the real one is read from the web server below.
        context = SpringApplication.run(FluxTestApp.class, "--server.port=0");
        url = "http://127.0.0.1:" + ((ReactiveWebServerApplicationContext) context).getWebServer().getPort();
        client = Dsl.asyncHttpClient();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        context.close();
    }

    private static Response get(String path, String... headers) throws Exception {
        org.asynchttpclient.BoundRequestBuilder request = client.prepareGet(url + path);
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        // Waits at most ten seconds for each reply; a slower reply fails the test with a timeout.
        return request.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    void serviceWatcherStartsTheContainerAndAnswersIntranetHandlers() throws Exception {
        // Once the context has started, the container is expected to be detected as Spring Boot.
        assertEquals(ServerType.SPRING_BOOT, EnvUtils.getContainer().getServerType());
        JsonObject appInfo = Jsons.toJsonObject(get("/_/appinfo").getResponseBody());
        assertEquals("flux-test", appInfo.getString("name"));
        assertEquals("SPRING_BOOT", appInfo.getString("serverType"), "the container's own properties");
        String reactorVersion = Mono.class.getPackage().getImplementationVersion();
        assertEquals(reactorVersion, get("/_/version?class=reactor.core.publisher.Mono").getResponseBody());
        // A missing class is reported as "ClassNotFound: " plus the name; this name has nothing to
        // escape.
        assertEquals("ClassNotFound: no.Such", get("/_/version?class=no.Such").getResponseBody());
        assertEquals(reactorVersion, Jsons.toJsonObject(get("/_/jarinfo").getResponseBody()).getString("reactor-core-" + reactorVersion + ".jar"));
        assertTrue(get("/_/metrics").getResponseBody().contains("counters:"));
        assertEquals(404, get("/_/appinfo", "X-Real-IP", "8.8.8.8").getStatusCode());
        assertEquals(404, get("/_/appinfo", "X-Forwarded-For", "8.8.8.8, 10.0.0.1").getStatusCode());
        // WebFluxUtils.isIntranet refuses a site-local header from an outside peer, and also a
        // request with no peer and no headers.
        assertFalse(WebFluxUtils.isIntranet(request(new InetSocketAddress("8.8.8.8", 80), "10.0.0.1")), "a header from an outside peer");
        assertFalse(WebFluxUtils.isIntranet(request(null, null)), "no address at all");
    }

    /**
     * Proxy request: getHeaders returns the prepared headers, and any other method returns peer,
     * which is meant for getRemoteAddress.
     */
    private static ServerHttpRequest request(InetSocketAddress peer, String realIp) {
        HttpHeaders headers = new HttpHeaders();
        // With a null realIp no header is set, so the headers are empty.
        if (realIp != null) {
            headers.set("X-Real-IP", realIp);
        }
        return (ServerHttpRequest) Proxy.newProxyInstance(ServerHttpRequest.class.getClassLoader(), new Class<?>[]{ServerHttpRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeaders") ? headers : peer);
    }

    @Test
    void responseResultAnswersCodeDataAndMessage() throws Exception {
        // Forcing the trace makes traceId equal encrypted-traceid, as in the servlet tests.
        Response hello = get("/hello?name=bob", "force", "true");
        assertEquals("{\"msg\":\"success\",\"code\":0,\"data\":\"hello bob\"}", hello.getResponseBody());
        assertEquals(hello.getHeader("traceId"), hello.getHeader("encrypted-traceid"));
        // A $T_Ctx with no spanId or flags is still accepted, and its traceId is kept.
        assertEquals("abc123", get("/hello?name=x", "$T_Ctx", "{\"traceId\":\"abc123\",\"name\":\"/caller\"}").getHeader("encrypted-traceid"));
        // A plain String return, not a Mono, is wrapped in the envelope too.
        assertEquals("{\"msg\":\"success\",\"code\":0,\"data\":\"value\"}", get("/plain").getResponseBody());
        assertEquals("cb({\"msg\":\"success\",\"code\":0,\"data\":\"hello x\"})", get("/hello?name=x&callback=cb").getResponseBody());
        // "a(b" is not an accepted callback name, so plain JSON comes back.
        assertTrue(get("/hello?name=x&callback=a(b").getResponseBody().startsWith("{"));
        assertEquals("{\"msg\":\"failed\",\"code\":7,\"data\":null}", get("/fail").getResponseBody());

        Response many = get("/many");
        assertEquals(500, many.getStatusCode());
        assertEquals("500", Jsons.toJsonObject(many.getResponseBody()).getString("code"));
    }

    @Test
    void exceptionHandlerAndMetricsCoverEveryRequest() throws Exception {
        // An unmatched path still gets a JSON error body, whose msg contains "404 NOT_FOUND".
        Response missing = get("/missing");
        assertEquals(404, missing.getStatusCode());
        assertTrue(Jsons.toJsonObject(missing.getResponseBody()).getString("msg").contains("404 NOT_FOUND"));
        // Only the 204 status is checked for the ConnectException, not the body.
        assertEquals(204, get("/refused").getStatusCode());
        Response boom = get("/boom");
        assertEquals(500, boom.getStatusCode());
        JsonObject error = Jsons.toJsonObject(boom.getResponseBody());
        assertEquals("java.lang.IllegalStateException: boom", error.getString("msg"));
        // A ResponseEntity's own status passes through unchanged.
        assertEquals(400, get("/bad").getStatusCode());

        String metrics = get("/_/metrics").getResponseBody();
        // Metrics here are keyed by request path, not controller and method. Counts for /bad and
        // /boom are exact; the status class counters are only checked to exist, since other tests
        // in the class also add to them.
        assertTrue(metrics.contains("http.server.Count{methodName=/bad}=1"), metrics);
        assertTrue(metrics.contains("http.server.Concurrent{methodName=/bad}=0"), metrics);
        assertTrue(metrics.contains("http.server.Time{methodName=/boom}={count=1"), metrics);
        assertTrue(metrics.contains("http.server.ResponseStatusCode{type=4xx}="), metrics);
        assertTrue(metrics.contains("http.server.ResponseStatusCode{type=5xx}="), metrics);
        assertTrue(metrics.contains("http.server.Throwable{exceptionName=java.lang.IllegalStateException, methodName=/boom}=1"), metrics);
    }
}
