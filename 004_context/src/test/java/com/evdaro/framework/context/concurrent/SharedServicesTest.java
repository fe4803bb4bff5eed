/*
 * Checks two shared services got from the extension ServiceLoader. The default named executors
 * must run tasks on threads whose names carry the expected prefixes. The default
 * AsyncHttpClientFactory must hand out one client with fixed timeouts; that client must fetch from
 * a local server and be closed when the application container closes. The second test starts a JDK
 * HttpServer on a loopback port before using the client and stops it in a finally block, so the
 * port is released even when an assertion fails.
 */
package com.evdaro.framework.context.concurrent;

import com.sun.net.httpserver.HttpServer;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.concurrent.thread.NamedExecutorService;
import com.evdaro.framework.core.common.concurrent.thread.NamedScheduledExecutorService;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.web.AsyncHttpClientFactory;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.asynchttpclient.AsyncHttpClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharedServicesTest {

    @Test
    void namedExecutorsRunTasksOnTheirNamedThreads() throws Exception {
        // The task returns the name of the thread it ran on, and the 5 s bound on get keeps a
        // stalled pool from hanging the test.
        String worker = ServiceLoader.load(NamedExecutorService.class).getDefault()
                .submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        assertTrue(worker.startsWith("public-"), worker);
        String scheduled = ServiceLoader.load(NamedScheduledExecutorService.class).getDefault()
                .schedule(() -> Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
        assertTrue(scheduled.startsWith("public-scheduler-"), scheduled);
    }

    @Test
    void sharedHttpClientFetchesAndClosesWithTheContainer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, 4 for pong.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AsyncHttpClientFactory factory = ServiceLoader.load(AsyncHttpClientFactory.class).getDefault();
            AsyncHttpClient client = factory.getAsyncHttpClient();
            // Repeated calls must return the same instance, which is why closing the container can
            // close the very client used here.
            assertSame(client, factory.getAsyncHttpClient());
            assertEquals(10_000, client.getConfig().getConnectTimeout());
            assertEquals(300_000, client.getConfig().getReadTimeout());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            assertEquals("pong", client.prepareGet(url).execute().get(5, TimeUnit.SECONDS).getResponseBody());

            ApplicationContainer container = EnvUtils.getContainer();
            // The container is started first because ApplicationContainerTest shows that close
            // before a start runs no stop actions.
            container.startup(ServerType.MOCK_SERVER, () -> true);
            container.close();
            assertTrue(client.isClosed());
        } finally {
            server.stop(0);
        }
    }
}
