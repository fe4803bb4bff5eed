/*
 * Checks the trace headers each request gets, the span written when an async request completes,
 * and the HTTP metrics counted per handler, per exception and per status class. One server is
 * shared by the class's tests. The final read of /_/metrics shows that a counter starts again from
 * zero once reported.
 */
package com.evdaro.framework.web;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.evdaro.framework.web.WebTestServer.Reply;
import com.evdaro.trace.Tracer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceAndMetricsTest {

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
    void everyOtherRequestRunsUnderATracer() throws Exception {
        Reply plain = server.get("/hello");
        // Without force the reply carries only the 32-character encrypted trace id. traceId is
        // sent only when forced, and then it equals the encrypted one.
        assertEquals(32, plain.header("encrypted-traceid").length());
        assertNull(plain.header("traceId"));
        // The span times come as numbers; stop may equal start but is never expected before it.
        assertTrue(Long.parseLong(plain.header("span-stop")) >= Long.parseLong(plain.header("span-start")));

        Reply forced = server.get("/hello", "force", "true");
        assertEquals(forced.header("encrypted-traceid"), forced.header("traceId"));

        // A $T_Ctx header carries a caller's trace context as JSON. Its traceId is kept, so the
        // reply reports abc123 unchanged.
        Reply continued = server.get("/hello", "$T_Ctx", "{\"traceId\":\"abc123\",\"spanId\":\"s1\",\"name\":\"/caller\",\"flags\":0}");
        assertEquals("abc123", continued.header("encrypted-traceid"));

        // A context that is not JSON does not fail the request: it still gets 200 and a fresh
        // 32-character id.
        Reply malformed = server.get("/hello", "$T_Ctx", "{not json");
        assertEquals(200, malformed.status);
        assertEquals(32, malformed.header("encrypted-traceid").length());
    }

    @Test
    void asyncRequestEndsItsSpanOnCompletion() throws Exception {
        // Collects the Tracer logger's events, where the closed span is logged. A ListAppender
        // records nothing until started.
        ListAppender<ILoggingEvent> spans = new ListAppender<>();
        spans.start();
        ((Logger) LoggerFactory.getLogger(Tracer.class)).addAppender(spans);

        Reply reply = server.get("/async", "force", "true");
        assertEquals("done", reply.body);
        // The span is closed by the async listener, which may run after the client already has the
        // body. The test therefore polls every 20 ms for up to five seconds.
        long end = System.currentTimeMillis() + 5_000;
        // the request's own span, closed by the async listener
        while (spans.list.stream().noneMatch(e -> e.getFormattedMessage().contains("onComplete@")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String span = spans.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains("onComplete@")).findFirst().orElse("");
        // The request's span must be a root span (parent=null) named by the path, tagged with
        // status 200 and the REQUEST dispatcher type.
        assertTrue(span.contains(" span /async ") && span.contains("parent=null"), span);
        assertTrue(span.contains("$T_StatusCode=200") && span.contains("$T_DispatcherType=REQUEST"), span);
    }

    @Test
    void errorsAndHandlerMethodsAreCounted() throws Exception {
        server.get("/hello");
        // Expected counts: the 404 falls under 4xx; /boom is counted as throwable, under
        // M_ERROR_500ERROR, and by exception and handler name; the two /fail codes are counted
        // once each, under error and normal.
        assertEquals(404, server.get("/missing").status);
        assertEquals(500, server.get("/boom").status);
        server.get("/fail?code=3");
        server.get("/fail?code=1");

        String metrics = server.get("/_/metrics").body;
        // Count and Time are keyed by controller simple name and method, and Concurrent is back to
        // 0 once the request has ended.
        assertTrue(metrics.contains("http.server.Count{methodName=TestController.hello}=1"), metrics);
        assertTrue(metrics.contains("http.server.Concurrent{methodName=TestController.hello}=0"), metrics);
        assertTrue(metrics.contains("http.server.Time{methodName=TestController.hello}={count=1"), metrics);
        assertTrue(metrics.contains("http.server.ResponseStatusCode{type=4xx}=1"), metrics);
        assertTrue(metrics.contains("http.server.ResponseStatusCode{type=throwable}=1"), metrics);
        assertTrue(metrics.contains("M_ERROR_500ERROR={count=1"), metrics);
        assertTrue(metrics.contains("http.server.Throwable{exceptionName=java.lang.IllegalStateException, methodName=TestController.boom}=1"), metrics);
        assertTrue(metrics.contains("http.server.StatusCodeException{methodName=TestController.fail, result=error}=1"), metrics);
        assertTrue(metrics.contains("http.server.StatusCodeException{methodName=TestController.fail, result=normal}=1"), metrics);
        // delta counters start again from zero once reported
        assertTrue(server.get("/_/metrics").body.contains("http.server.Count{methodName=TestController.hello}=0"));
    }
}
